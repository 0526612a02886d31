/*
 * Tests the agent bridge install end to end against a MockWebServer. A jar is built in memory as a
 * zip holding one skill file, and the server returns release metadata carrying that jar's SHA-256
 * and size, then the jar itself. A saved session token lets AuthClient pass its get-session check,
 * and the test then polls until the installer has written the jar and unpacked the skill under the
 * settings directory.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentBridgeInstallerTest {
    @TempDir
    Path settings;

    @Test
    void theBridgeReleaseAndItsSkillAreInstalledBesideTheLauncher() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("skills/reverie-debug/SKILL.md"));
            zip.write("# Reverie debugging".getBytes(StandardCharsets.UTF_8));
        }
        byte[] jar = bytes.toByteArray();
        // The hash is taken over exactly the bytes served later, so the installer's check of the
        // download against the metadata can pass.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Requests are routed by path; any path not listed, /bridge.jar included, gets
                    // the jar bytes.
                    return switch (request.getPath()) {
                        case "/api/auth/get-session" -> new MockResponse().setBody("{\"user\":{\"id\":\"u1\"}}");
                        case "/api/releases/agent-bridge/latest" -> new MockResponse().setBody("{\"version\":\"0.4.1\","
                                + "\"sha256\":\"" + sha256 + "\",\"size\":" + jar.length + ",\"path\":\"/bridge.jar\"}");
                        default -> new MockResponse().setBody(new Buffer().write(jar));
                    };
                }
            });
            SessionStore store = new SessionStore(settings);
            // With a token saved, AuthClient checks it with get-session rather than starting a
            // device-code login.
            store.save(new AuthSession("token-1", null, null, null));
            AgentBridgeInstaller installer = new AgentBridgeInstaller(
                    new AuthClient(new AuthConfig(URI.create(server.url("/").toString())), store, settings), settings);
            // The install runs in the background, so the loop below polls up to 200 times at 50
            // ms, about 10 seconds in all, for the skill file to appear.
            installer.startInstall();

            Path skill = settings.resolve("agent-bridge/skills/reverie-debug/SKILL.md");
            for (int i = 0; i < 200 && !Files.exists(skill); i++) {
                Thread.sleep(50);
            }
            assertArrayEquals(jar, Files.readAllBytes(installer.bridgeJar()));
            assertEquals("# Reverie debugging", Files.readString(skill));
        }
    }
}
