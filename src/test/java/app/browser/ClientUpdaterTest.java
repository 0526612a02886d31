/*
 * Runs ClientUpdater against a MockWebServer whose dispatcher answers session, latest-release and
 * download requests, and refuses any request without the bearer token that signedIn() saves. The
 * dispatcher reads version, jar and publishedSha256 on every request, so a test changes what the
 * server publishes by assigning them between update calls. The tests cover a first install, reuse
 * without a second download, refusal of a jar whose hash differs from the published one, and
 * fallback to the installed jar when the server is gone.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientUpdaterTest {
    @TempDir
    Path settings;

    /**
     * JUnit creates a new test instance for each test method by default, so every test gets its
     * own server and counters.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Counts every authorized request that reaches the download branch, which lets the first test
     * prove the second update fetched nothing.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    /**
     * These fields are volatile because the dispatcher runs on the server's threads while the test
     * thread reassigns them.
     */
    private volatile String version = "1.2.0";
    private volatile byte[] jar = "client 1.2.0".getBytes(StandardCharsets.UTF_8);
    /**
     * Null publishes the real hash of jar; a non-null value lets a test publish a hash that the
     * downloaded bytes cannot match.
     */
    private volatile String publishedSha256;

    ClientUpdaterTest() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The token check comes first, so downloads need the token as well; "token-1" is
                // the value signedIn() stores.
                if (!"Bearer token-1".equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                if (request.getPath().equals("/api/auth/get-session")) {
                    return new MockResponse().setBody("{\"user\":{\"id\":\"u1\"}}");
                }
                if (request.getPath().equals("/api/releases/client/latest")) {
                    // The published path is built from version, e.g. 1.2.0 gives
                    // /api/releases/client/1.2.0/download, and size is the current jar length.
                    return new MockResponse().setBody("{\"version\":\"" + version + "\",\"sha256\":\""
                            + (publishedSha256 != null ? publishedSha256 : sha256(jar)) + "\",\"size\":" + jar.length
                            + ",\"path\":\"/api/releases/client/" + version + "/download\"}");
                }
                // Any other authorized path, whatever version it names, is served the current jar
                // bytes.
                downloads.incrementAndGet();
                return new MockResponse().setBody(new Buffer().write(jar));
            }
        });
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Saves a session holding the token the dispatcher requires, then builds an AuthClient on the
     * mock server's root URI that shares the same store and settings directory.
     */
    private AuthClient signedIn() throws IOException {
        SessionStore store = new SessionStore(settings);
        store.save(new AuthSession("token-1", null, null, null));
        return new AuthClient(new AuthConfig(URI.create(server.url("/").toString())), store, settings);
    }

    @Test
    void theLatestClientIsDownloadedOnceAndChecked() throws Exception {
        ClientUpdater updater = new ClientUpdater(signedIn(), settings.resolve("client"));
        ClientUpdater.UpdateResult first = updater.update("client");
        assertTrue(first.isUpdated());
        assertEquals("1.2.0", first.getVersion());
        assertArrayEquals(jar, Files.readAllBytes(first.getJar()));

        // With the published version unchanged, the test expects no update, the same jar path and
        // the download counter still at 1.
        ClientUpdater.UpdateResult again = updater.update("client");
        assertFalse(again.isUpdated());
        assertEquals(first.getJar(), again.getJar());
        assertEquals(1, downloads.get());

        // Publishing 1.3.0 with the hash of other bytes makes the downloaded jar fail its check;
        // the test expects an IOException, no client-1.3.0.jar left behind and the 1.2.0 jar
        // untouched.
        version = "1.3.0";
        jar = "client 1.3.0".getBytes(StandardCharsets.UTF_8);
        publishedSha256 = sha256("something else".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> updater.update("client"));
        assertFalse(Files.exists(settings.resolve("client/client-1.3.0.jar")));
        assertArrayEquals("client 1.2.0".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(first.getJar()));
    }

    @Test
    void theInstalledClientIsUsedWhileTheServerIsUnreachable() throws Exception {
        AuthClient authClient = signedIn();
        Path installed = new ClientUpdater(authClient, settings.resolve("client")).update("client").getJar();
        // After shutdown, requests to the server fail to connect.
        server.shutdown();

        // A new updater over the same directory is expected to return the installed jar and flag
        // the result as offline.
        ClientUpdater.UpdateResult offline = new ClientUpdater(authClient, settings.resolve("client")).update("client");
        assertTrue(offline.isOffline());
        assertEquals(installed, offline.getJar());
        // An install directory holding no jar has nothing to fall back on, so the offline update
        // must throw.
        assertThrows(IOException.class, () -> new ClientUpdater(authClient, settings.resolve("empty")).update("client"));
    }

    /**
     * Returns lowercase hex, the form the dispatcher publishes; a missing algorithm is rethrown
     * unchecked.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
