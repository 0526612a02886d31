/*
 * Parses and checks a proxy given as host:port or host:port:username:password, producing an
 * immutable value whose equality covers all four fields. It can print that value back with or
 * without the credentials.
 */
package app.browser;

import java.util.logging.Logger;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class ProxyEndpoint {
	private static final Logger log =
		Logger.getLogger(ProxyEndpoint.class.getName());
	/**
	 * Labels of 1 to 63 letters, digits or inner hyphens joined by dots; a dotted IPv4 address
	 * also matches.
	 */
	private static final Pattern HOSTNAME_PATTERN = Pattern.compile(
		"[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?" +
			"(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");

	private final String host;
	private final int port;
	private final String username;
	private final String password;

	public static ProxyEndpoint parse(String value) {
		// The limit of 4 keeps every colon after the third in the password, so a:1:u:p:q gives the
		// password p:q.
		String[] parts = ArgParser.normalize(value).split(":", 4);
		if (parts.length != 2 && parts.length != 4) {
			throw new IllegalArgumentException("--proxy must be ip:port or ip:port:username:password");
		}
		String host = parts[0].trim();
		if (!HOSTNAME_PATTERN.matcher(host).matches()) {
			throw new IllegalArgumentException("--proxy host must be an IP address or hostname");
		}
		String portText = parts[1].trim();
		// At most five digits are parsed, so parseInt cannot overflow; 70000 is still rejected by
		// the range check.
		int port = portText.matches("[0-9]{1,5}")
			? Integer.parseInt(portText) : -1;
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException("--proxy port must be from 1 to 65535");
		}
		if (parts.length == 2) return new ProxyEndpoint(host, port, null, null);
		String username = parts[2].trim();
		String password = parts[3].trim();
		if (username.isEmpty() || password.isEmpty()
			|| containsWhitespace(username) || containsWhitespace(password)) {
			throw new IllegalArgumentException("--proxy username and password must not be empty or contain spaces");
		}
		return new ProxyEndpoint(host, port, username, password);
	}

	private static boolean containsWhitespace(String value) {
		return value.chars().anyMatch(Character::isWhitespace);
	}

	public String hostPort() {
		return host + ":" + port;
	}

	public String toFullString() {
		return username == null ? hostPort()
			: hostPort() + ":" + username + ":" + password;
	}

	@Override
	public String toString() {
		// Host and port only, so printing an endpoint never shows its credentials; toFullString
		// rebuilds the full value.
		return hostPort();
	}
}
