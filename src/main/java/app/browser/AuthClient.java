/*
 * Signs a desktop user in against an authentication server and makes calls with the resulting
 * bearer token. authenticate runs inside the session store's saved-session callback: a saved token
 * is checked against the server's session endpoint, and only if that yields nothing is the store
 * cleared, a device-code login run and its result saved. The accepted session is kept in a
 * volatile field that getJson and download read, and they call authenticate first while that field
 * is still empty. All JSON calls go through sendRequest, which turns HTTP and parse failures into
 * AuthException subtypes.
 */
package app.browser;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Desktop client for the Reverie authentication server.
 *
 * <p>{@link #authenticate()} revalidates a saved session and, when it is missing or rejected,
 * clears it and signs in through the OAuth device authorization grant in the system browser.
 */
public final class AuthClient {
    /**
     * Media type for every request body sendRequest builds; GET and DELETE requests carry no body.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    private final AuthConfig config;
    private final SessionStore sessionStore;
    private final OkHttpClient http;
    private final Gson gson = new Gson();
    private final Path installationIdPath;

    /**
     * Written by authenticate and read once per call by getJson and download. It is volatile so a
     * session set on one thread is seen by others, and copying it into a local keeps one token for
     * the whole request.
     */
    private volatile AuthSession session;

    /**
     * Reads configuration from the system property or environment and roots the session store at
     * userDataPath.
     */
    public AuthClient(Path userDataPath) {
        this(AuthConfig.fromEnvironment(), new SessionStore(userDataPath), userDataPath);
    }

    AuthClient(AuthConfig config, SessionStore sessionStore, Path userDataPath) {
        this.config = config;
        this.sessionStore = sessionStore;
        this.installationIdPath = userDataPath.resolve("installation-id");

        // One client is shared by all JSON calls; download derives a client with a longer read
        // timeout from it rather than changing these defaults.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public AuthSession authenticate() throws IOException {
        // A null or rejected saved session falls through to clearing the store before the
        // interactive login, so if that login throws, the stale token is already gone. A validated
        // session is returned without being saved again.
        AuthSession authenticated = sessionStore.withSavedSession(cachedSession -> {
            AuthSession active = validateSession(cachedSession);
            if (active != null) {
                return active;
            }

            sessionStore.clear();
            AuthSession device = loginWithDeviceCode();
            sessionStore.save(device);
            return device;
        });
        // Set only after the whole flow succeeds; a thrown IOException leaves the previous value
        // in place.
        session = authenticated;
        return authenticated;
    }

    /**
     * Performs an authenticated GET request with the current bearer token.
     */
    JsonObject getJson(String path) throws IOException {
        // A null session triggers the full authenticate flow, which may block while the user
        // approves in the browser.
        AuthSession current = session;
        if (current == null) {
            current = authenticate();
        }

        return sendRequest("GET", path, null, current.getAccessToken(), null);
    }

    /**
     * Downloads an authenticated binary resource to a local path and returns the hex SHA-256
     * digest of the exact bytes written to disk.
     */
    String download(String path, Path destination, long maximumBytes) throws IOException {
        AuthSession current = session;
        if (current == null) {
            current = authenticate();
        }

        String url = config.resolveUrl(path);
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + current.getAccessToken())
                .header("User-Agent", "Reverie/0.1")
                .get()
                .build();
        // newBuilder keeps the shared client's connection pool and other timeouts and raises only
        // the read timeout, to two minutes for large bodies.
        OkHttpClient downloadHttp = http.newBuilder()
                .readTimeout(2, TimeUnit.MINUTES)
                .build();

        try (Response response = downloadHttp.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new AuthException(url + " returned HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length, and -1 never exceeds the limit,
            // so the running total in the loop below is the check that always applies.
            if (body.contentLength() > maximumBytes) {
                throw new AuthException(url + " is larger than " + maximumBytes + " bytes");
            }

            MessageDigest sha256;
            try {
                sha256 = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException error) {
                throw new IllegalStateException("SHA-256 is unavailable", error);
            }
            byte[] buffer = new byte[65_536];
            long total = 0;
            try (InputStream input = body.byteStream();
                 OutputStream output = Files.newOutputStream(destination)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Checked before the chunk is hashed or written, so the limit applies to the
                    // cumulative size. With a 100-byte limit, reads of 64 and then 40 bytes throw
                    // at a total of 104, and those 40 bytes are never written.
                    if (total > maximumBytes) {
                        throw new AuthException(url + " is larger than " + maximumBytes + " bytes");
                    }
                    sha256.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : sha256.digest()) {
                // Masking with 0xff turns a signed byte such as -1 into 255, giving "ff" rather
                // than a sign-extended value; the 32 digest bytes yield 64 hex characters.
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (AuthException error) {
            throw error;
        } catch (IOException error) {
            throw new AuthException("Could not download " + url + ": " + error.getMessage(), error);
        }
    }

    /**
     * Returns null when there is no token, when the server answers 401, or when the response has
     * no user object, and authenticate treats each of these as needing a fresh login. Any other
     * failure propagates. The result keeps the candidate's token but takes id, email and name from
     * the server.
     */
    private AuthSession validateSession(AuthSession candidate) throws IOException {
        if (candidate == null || !candidate.hasAccessToken()) {
            return null;
        }

        try {
            JsonObject current = sendRequest("GET", "/api/auth/get-session", null, candidate.getAccessToken(), null);
            if (!current.has("user") || !current.get("user").isJsonObject()) {
                return null;
            }
            JsonObject user = current.getAsJsonObject("user");
            return new AuthSession(
                    candidate.getAccessToken(),
                    optString(user, "id"),
                    optString(user, "email"),
                    optString(user, "name")
            );
        } catch (SessionRejectedException rejected) {
            return null;
        }
    }

    private AuthSession loginWithDeviceCode() throws IOException {
        JsonObject codeRequest = new JsonObject();
        codeRequest.addProperty("client_id", "reverie-desktop");
        codeRequest.addProperty("scope", "openid profile email");

        // The code request carries no bearer token. Its response supplies the device code used for
        // polling and the user code shown to the user.
        JsonObject code = sendRequest("POST", "/api/auth/device/code", codeRequest, null, null);
        String deviceCode = requireString(code, "device_code");
        String userCode = requireString(code, "user_code");
        // The complete verification URI is preferred when present. Either form is resolved against
        // the server URI, so a relative path from the server becomes absolute.
        String verificationUriValue = code.has("verification_uri_complete")
                ? code.get("verification_uri_complete").getAsString()
                : requireString(code, "verification_uri");
        URI verificationUri = config.getServerUri().resolve(verificationUriValue);

        // Printed before the browser is tried, so the URL and code stay visible even when
        // openBrowser throws on a system without browse support, which ends the login.
        System.out.println("[Reverie Auth] Open " + verificationUri + " and approve code " + userCode);
        openBrowser(verificationUri);

        // Defaults to 5 seconds when absent and is never below 1, so an interval of 0 from the
        // server still waits a second between polls. The deadline defaults to 1800 seconds.
        int intervalSeconds = code.has("interval") ? Math.max(1, code.get("interval").getAsInt()) : 5;
        Instant expiresAt = Instant.now().plusSeconds(
                code.has("expires_in") ? code.get("expires_in").getAsLong() : 1_800
        );

        while (Instant.now().isBefore(expiresAt)) {
            // Sleeping before every poll, including the first, gives the user time to approve. The
            // last poll can start just before the deadline.
            sleepSeconds(intervalSeconds);
            JsonObject tokenRequest = new JsonObject();
            tokenRequest.addProperty("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
            tokenRequest.addProperty("device_code", deviceCode);
            tokenRequest.addProperty("client_id", "reverie-desktop");

            try {
                JsonObject token = sendRequest("POST", "/api/auth/device/token", tokenRequest, null, null);
                String accessToken = requireString(token, "access_token");
                // The new token goes through the session endpoint to fill in user details. Null
                // here means that endpoint rejected the token or returned no user.
                AuthSession result = validateSession(new AuthSession(accessToken, null, null, null));
                if (result == null) {
                    throw new AuthException("Authorized session was rejected");
                }
                return result;
            } catch (ApiException error) {
                // A pending approval just polls again. slow_down adds 5 seconds to all later
                // waits, so 5 becomes 10 and then 15. Any other error code ends the login, and a
                // 401 arrives as SessionRejectedException, which this clause does not catch.
                if ("authorization_pending".equals(error.errorCode)) {
                    continue;
                }
                if ("slow_down".equals(error.errorCode)) {
                    intervalSeconds += 5;
                    continue;
                }
                throw new AuthException(error.getMessage(), error);
            }
        }

        throw new AuthException("Reverie authorization expired before it was approved");
    }

    /**
     * Builds, sends and parses one JSON call. Methods other than GET and DELETE send body
     * serialized as JSON, and leaseToken adds a lease header when it is given.
     */
    private JsonObject sendRequest(
            String method,
            String path,
            JsonObject body,
            String bearerToken,
            String leaseToken
    ) throws IOException {
        String url = config.resolveUrl(path);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "Reverie/0.1");

        if (bearerToken != null) {
            builder.header("Authorization", "Bearer " + bearerToken);
        }
        if (leaseToken != null) {
            builder.header("X-Reverie-Lease", leaseToken);
        }

        if ("GET".equals(method)) {
            builder.get();
        } else if ("DELETE".equals(method)) {
            builder.delete();
        } else {
            builder.method(method, RequestBody.create(jsonMediaType, gson.toJson(body)));
        }

        try (Response response = http.newCall(builder.build()).execute()) {
            ResponseBody responseBody = response.body();
            // A missing body is treated like an empty JSON object rather than an error.
            String payload = responseBody == null ? "{}" : responseBody.string();
            JsonObject json;
            try {
                // A blank or literal null payload becomes an empty object, so callers can look up
                // fields without null checks. A payload that is not a JSON object becomes an
                // AuthException naming the URL and status.
                json = payload.isBlank() || "null".equals(payload)
                        ? new JsonObject()
                        : JsonParser.parseString(payload).getAsJsonObject();
            } catch (RuntimeException error) {
                throw new AuthException(
                        "Authentication server returned invalid JSON from " + url
                                + " (HTTP " + response.code() + ")",
                        error
                );
            }

            // Error fields are read with fallbacks: error and then code for the error code,
            // error_description and then message for the text. For example, a 400 with
            // {"error":"slow_down"} yields an ApiException with errorCode slow_down and the
            // message "<url> returned HTTP 400".
            if (!response.isSuccessful()) {
                String errorCode = optString(json, "error");
                if (errorCode == null) {
                    errorCode = optString(json, "code");
                }
                String errorDescription = optString(json, "error_description");
                if (errorDescription == null) {
                    errorDescription = optString(json, "message");
                }
                // 401 is checked before the general case, so validateSession can tell a rejected
                // token from other failures.
                if (response.code() == 401) {
                    throw new SessionRejectedException(errorDescription);
                }
                throw new ApiException(
                        errorCode,
                        response.code(),
                        errorDescription,
                        url + " returned HTTP " + response.code()
                                + (errorDescription == null || errorDescription.isBlank()
                                ? ""
                                : ": " + errorDescription)
                );
            }

            return json;
        } catch (AuthException error) {
            throw error;
        } catch (IOException error) {
            throw new AuthException("Could not connect to " + url + ": " + error.getMessage(), error);
        }
    }

    /**
     * Without a desktop browse action the login cannot continue, so the URL goes into the
     * exception message for the caller to show.
     */
    private static void openBrowser(URI uri) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
            return;
        }
        throw new AuthException("Open this URL to authenticate: " + uri);
    }

    /**
     * An interrupt restores the thread's interrupted flag and surfaces as IOException, so the
     * device-code loop stops with the same exception type as other failures. The long multiplier
     * keeps large intervals from overflowing int.
     */
    private static void sleepSeconds(int seconds) throws IOException {
        try {
            Thread.sleep(seconds * 1_000L);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Authentication was cancelled", error);
        }
    }

    /**
     * Blank values count as missing, so an empty device_code or access_token stops the flow here.
     */
    private static String requireString(JsonObject json, String name) throws IOException {
        String value = optString(json, name);
        if (value == null || value.isBlank()) {
            throw new AuthException("Missing " + name);
        }
        return value;
    }

    /**
     * A missing key and a JSON null both map to null, which callers treat as not provided.
     */
    private static String optString(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    /**
     * Thrown by sendRequest only for HTTP 401. It falls back to a fixed message when the server
     * gives no description.
     */
    static final class SessionRejectedException extends AuthException {
        SessionRejectedException(String message) {
            super(message == null ? "Saved Reverie session was rejected" : message);
        }
    }

    /**
     * Carries the server's error code for non-401 failures in sendRequest. loginWithDeviceCode
     * branches on errorCode, which is null when the body has neither error nor code.
     */
    static final class ApiException extends AuthException {
        final String errorCode;
        private final int httpStatus;
        private final String description;

        ApiException(String errorCode, int httpStatus, String description, String message) {
            super(message);
            this.errorCode = errorCode;
            this.httpStatus = httpStatus;
            this.description = description;
        }
    }

}
