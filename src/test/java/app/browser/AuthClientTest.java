/*
 * Tests AuthClient against a MockWebServer with its API mounted under /base/ and a SessionStore in
 * a temporary directory. Queued responses are served in the order enqueued, so each test lines up
 * the exact exchange it expects: a saved token accepted by get-session, a rejected token followed
 * by a device-code start, or a server error on the first call. The assertions check the request
 * paths, headers and bodies, and what the store still holds afterwards.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthClientTest {
    @TempDir
    Path settings;

    private final MockWebServer server = new MockWebServer();

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    private AuthClient client(SessionStore store) {
        // The trailing slash makes relative API paths resolve under /base/, as the path assertions
        // below expect.
        return new AuthClient(new AuthConfig(URI.create(server.url("/base/").toString())), store, settings);
    }

    @Test
    void aSavedSessionIsCheckedWithTheServerAndKept() throws Exception {
        SessionStore store = new SessionStore(settings);
        store.save(new AuthSession("saved-token", null, null, null));
        server.enqueue(new MockResponse().setBody("{\"user\":{\"id\":\"u1\",\"email\":\"a@example.org\",\"name\":\"A\"}}"));

        assertEquals("saved-token", client(store).authenticate().getAccessToken());
        RecordedRequest check = server.takeRequest();
        assertEquals("/base/api/auth/get-session", check.getPath());
        assertEquals("Bearer saved-token", check.getHeader("Authorization"));
        // Only one request was made, so an accepted saved session does not start a login.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    void aRejectedSessionIsClearedAndTheDeviceCodeLoginStarts() throws Exception {
        SessionStore store = new SessionStore(settings);
        store.save(new AuthSession("stale-token", null, null, null));
        // The first response rejects the saved token and the second answers the device-code
        // request that follows.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{}"));
        server.enqueue(new MockResponse().setBody("{\"device_code\":\"dc-1\",\"user_code\":\"ABCD-EFGH\","
                + "\"verification_uri\":\"/device\",\"verification_uri_complete\":\"/device?user_code=ABCD-EFGH\"}"));

        // Without a desktop browser the login stops at the page the user has to open.
        AuthException error = assertThrows(AuthException.class, () -> client(store).authenticate());
        // The relative verification link is resolved against the server root, not /base/, so the
        // message ends with the server address plus /device?user_code=ABCD-EFGH.
        assertTrue(error.getMessage().endsWith(server.url("/device?user_code=ABCD-EFGH").toString()), error.getMessage());
        // The callback just returns what it was given, so null here shows the rejected session was
        // removed from the store.
        assertNull(store.withSavedSession(saved -> saved));
        // Skips the rejected get-session request so the next one taken is the device-code request.
        server.takeRequest();
        RecordedRequest code = server.takeRequest();
        assertEquals("/base/api/auth/device/code", code.getPath());
        assertTrue(code.getBody().readUtf8().contains("\"client_id\":\"reverie-desktop\""));
    }

    @Test
    void serverErrorsAreAuthExceptionsNamingTheAddress() {
        server.enqueue(new MockResponse().setResponseCode(503).setBody("{\"error\":\"down\",\"message\":\"maintenance\"}"));
        // The store is empty, so the first request is the device-code call, and the error names
        // that address followed by the message field of the body, not its error field.
        AuthException error = assertThrows(AuthException.class, () -> client(new SessionStore(settings)).authenticate());
        assertEquals(server.url("/base/api/auth/device/code") + " returned HTTP 503: maintenance", error.getMessage());
    }
}
