/*
 * Holds the authentication server's base URI and resolves endpoint paths against it;
 * fromEnvironment refuses plain HTTP except to a loopback host.
 */
package app.browser;

import java.net.URI;
import java.util.Objects;

public final class AuthConfig {
    private final URI serverUri;

    /**
     * The system property wins over the environment variable, and a blank value in either counts
     * as unset before the built-in default applies.
     */
    public static AuthConfig fromEnvironment() {
        String raw = System.getProperty("reverie.auth.url");
        if (raw == null || raw.isBlank()) {
            raw = System.getenv("REVERIE_AUTH_URL");
        }
        if (raw == null || raw.isBlank()) {
            raw = "https://auth.example";
        }

        // A trailing slash is added so the last path segment stays part of the base when
        // resolving; without it, a base ending in /base would lose that segment.
        URI source = URI.create(raw.endsWith("/") ? raw : raw + "/");
        boolean secure = "https".equalsIgnoreCase(source.getScheme());
        boolean loopback = "http".equalsIgnoreCase(source.getScheme())
                && ("localhost".equalsIgnoreCase(source.getHost())
                || "127.0.0.1".equals(source.getHost()));

        if (!(secure || loopback)) {
            throw new IllegalArgumentException("Reverie authentication requires HTTPS");
        }

        return new AuthConfig(source);
    }

    /**
     * The leading slash is stripped so the endpoint resolves under the base path: base /base/ with
     * /api/auth/get-session gives /base/api/auth/get-session rather than /api/auth/get-session.
     */
    public String resolveUrl(String endpoint) {
        return serverUri.resolve(endpoint.startsWith("/") ? endpoint.substring(1) : endpoint).toString();
    }

    /**
     * Unlike fromEnvironment, this constructor neither checks the scheme nor adds a trailing
     * slash.
     */
    public AuthConfig(URI serverUri) {
        this.serverUri = serverUri;
    }

    public URI getServerUri() {
        return this.serverUri;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AuthConfig)) return false;
        return Objects.equals(serverUri, ((AuthConfig) o).serverUri);
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (serverUri == null ? 43 : serverUri.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "DesktopAuthConfiguration(server=" + this.getServerUri() + ")";
    }
}
