/*
 * Calls the game-session HTTP service: createSession checks an identity token locally, posts it
 * and returns the sessionId, and listCharacters sends that id as a bearer token to read the
 * accounts array. Both go through sendRequest, which points the shared SOCKS relay at the caller's
 * proxy, logs request and response details, turns failing status codes into SignInException
 * messages and parses the body as JSON. sendRequest holds the instance lock, so only one request
 * at a time uses the relay's single upstream setting.
 */
package app.browser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** HTTP boundary to Jagex's `/game-session/v1` endpoints. */
public final class GameSessionApi implements GameSessionService {
	private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json");

	/** Local SOCKS relay that the HTTP client connects through. */
	private final ProxyRelay relay;
	private final OkHttpClient client;
	private final String baseUrl;

	/**
	 * Default timeouts are 10 seconds to connect and 20 seconds per read or write.
	 */
	public GameSessionApi() {
		this(
				new OkHttpClient.Builder()
						.connectTimeout(10, TimeUnit.SECONDS)
						.readTimeout(20, TimeUnit.SECONDS)
						.writeTimeout(20, TimeUnit.SECONDS)
						.build(),
				"https://auth.runescape.com/game-session/v1/");
	}

	GameSessionApi(OkHttpClient client, String baseUrl) {
		// The relay starts during construction, so a failure to start it surfaces as an
		// UncheckedIOException from the constructor.
		try {
			relay = new ProxyRelay("Game-session API");
		} catch (IOException ex) {
			throw new UncheckedIOException("Could not start the game-session API's proxy relay", ex);
		}
		// The client is rebuilt to connect through a SOCKS proxy at the loopback address on the
		// relay's port, so every request goes through the relay whatever upstream sendRequest
		// sets.
		this.client = client.newBuilder()
				.proxy(new Proxy(Proxy.Type.SOCKS,
						new InetSocketAddress(InetAddress.getLoopbackAddress(), relay.getPort())))
				.build();
		// A trailing slash is added when missing, so appending sessions or accounts always gives a
		// path below the base.
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}

	@Override
	public String createSession(String idToken, ProxyEndpoint proxy) throws IOException, InterruptedException {
		AuthLog.log("POST game-session/v1/sessions preparation started");
		// Parsed only for its checks: a malformed, expired or wrongly addressed token throws an
		// IOException here, before any request is sent.
		IdentityToken.parse(idToken, "HTTP_BOUNDARY");
		AuthLog.log("Identity token is locally valid and unchanged; constructing session exchange");

		var body = new JsonObject();
		body.addProperty("idToken", idToken);
		AuthLog.logValue("SESSION_REQUEST_URL", baseUrl + "sessions");
		AuthLog.logValue("SESSION_REQUEST_METHOD", "POST");
		AuthLog.logValue("SESSION_REQUEST_CONTENT_TYPE", JSON_MEDIA_TYPE);
		AuthLog.logValue("SESSION_REQUEST_ACCEPT", "application/json");
		AuthLog.logValue("SESSION_REQUEST_USER_AGENT", "RuneLite/1.13.7-a672981");
		AuthLog.logValue("SESSION_REQUEST_BODY_FIELDS", body.keySet());
		AuthLog.log("POST game-session/v1/sessions started");
		var responseBody = sendRequest("Session exchange", proxy, new Request.Builder()
				.url(baseUrl + "sessions")
				.post(RequestBody.create(JSON_MEDIA_TYPE, body.toString())));
		try {
			// A non-object body, a missing or non-string sessionId or a blank one all end in the
			// RuntimeException handler below, which reports an invalid session.
			var sessionId = responseBody.getAsJsonObject().get("sessionId").getAsString();
			if (sessionId.isBlank()) {
				throw new IllegalArgumentException();
			}
			AuthLog.log("Session exchange response parsed");
			AuthLog.logRedacted("GAME_SESSION_ID", sessionId);
			return sessionId;
		} catch (RuntimeException ex) {
			AuthLog.logFailure("Session exchange response parsing", ex);
			throw new SignInException("Jagex returned an invalid game session", true);
		}
	}

	@Override
	public List<GameCharacter> listCharacters(String sessionId, ProxyEndpoint proxy) throws IOException, InterruptedException {
		AuthLog.log("GET game-session/v1/accounts started");
		var responseBody = sendRequest("Character retrieval", proxy, new Request.Builder()
				.url(baseUrl + "accounts")
				.header("Authorization", "Bearer " + sessionId)
				.get());
		try {
			var accounts = responseBody.getAsJsonArray();
			var characters = new ArrayList<GameCharacter>();
			for (var element : accounts) {
				var object = element.getAsJsonObject();
				var accountId = object.get("accountId").getAsString();
				// Every accountId must be all digits; a single bad entry rejects the whole list.
				if (!accountId.matches("[0-9]+")) {
					throw new IllegalArgumentException();
				}
				var displayName = object.get("displayName");
				// An absent or JSON-null displayName is stored as null, which GameCharacter shows
				// as New character.
				characters.add(new GameCharacter(accountId, displayName == null || displayName.isJsonNull()
						? null : displayName.getAsString()));
			}
			AuthLog.log("Character response parsed; count=" + characters.size());
			// Returns an unmodifiable copy of the list.
			return List.copyOf(characters);
		} catch (RuntimeException ex) {
			AuthLog.logFailure("Character response parsing", ex);
			throw new SignInException("Jagex returned an invalid character list", false);
		}
	}

	private synchronized JsonElement sendRequest(String operationName, ProxyEndpoint proxy,
												 Request.Builder requestBuilder)
			throws IOException, InterruptedException {
		// When setProxy returns true, pooled connections are evicted so the next call opens a
		// fresh connection through the relay.
		if (relay.setProxy(proxy)) {
			client.connectionPool().evictAll();
		}
		AuthLog.log(operationName + " through " + (proxy == null ? "no proxy" : proxy.hostPort()));
		var request = requestBuilder
				.header("Accept", "application/json")
				.header("User-Agent", "RuneLite/1.13.7-a672981")
				.build();
		AuthLog.logValue(operationName + "_REQUEST_URL", request.url());
		AuthLog.logValue(operationName + "_REQUEST_METHOD", request.method());
		AuthLog.logValue(operationName + "_REQUEST_HEADERS", "\n" + request.headers());
		var startedAt = System.nanoTime();
		try (var response = client.newCall(request).execute()) {
			var statusCode = response.code();
			// The whole body is read before the status is checked, so it can be logged with the
			// failure.
			var bodySource = response.body() == null ? "" : response.body().string();
			AuthLog.logValue(operationName + "_ELAPSED_MILLIS",
					(System.nanoTime() - startedAt) / 1_000_000L);
			AuthLog.logValue(operationName + "_RESPONSE_PROTOCOL", response.protocol());
			AuthLog.logValue(operationName + "_RESPONSE_MESSAGE", response.message());
			AuthLog.logValue(operationName + "_RESPONSE_HEADERS", "\n" + response.headers());
			var handshake = response.handshake();
			if (handshake != null) {
				AuthLog.logValue(operationName + "_TLS_VERSION", handshake.tlsVersion());
				AuthLog.logValue(operationName + "_TLS_CIPHER_SUITE", handshake.cipherSuite());
				AuthLog.logValue(operationName + "_TLS_PEER_CERTIFICATES",
						handshake.peerCertificates());
			}
			AuthLog.log(operationName + " returned HTTP " + statusCode);
			AuthLog.logHttpFailure(operationName, statusCode, bodySource);
			// Checked in order: 401 or 403 gives a message that depends on which operation ran,
			// 429 gets its own message, and any other status outside 200 to 299, e.g. 500, gets a
			// generic message with the code.
			if (statusCode == 401 || statusCode == 403) {
				var message = operationName.equals("Session exchange")
						? "Jagex rejected the new identity token. Start sign-in again"
						: "Jagex rejected the game session. Sign in again";
				throw new SignInException(message, true);
			}
			if (statusCode == 429) {
				throw new SignInException("Jagex is limiting requests. Please try again later", false);
			}
			if (statusCode < 200 || statusCode >= 300) {
				throw new SignInException("Jagex could not complete the request (HTTP " + statusCode + ")", false);
			}
			// Only a 2xx body reaches parsing; text that is not JSON is reported as an unreadable
			// response.
			try {
				var body = JsonParser.parseString(bodySource);
				AuthLog.log(operationName + " JSON parsed");
				return body;
			} catch (RuntimeException ex) {
				AuthLog.logFailure(operationName + " JSON parsing", ex);
				throw new SignInException("Jagex returned an unreadable response", false);
			}
		} catch (IOException ex) {
			// Transport errors are logged and rethrown unchanged.
			AuthLog.logFailure(operationName + " transport", ex);
			throw ex;
		}
	}
}
