/*
 * Launches the test client in a real process through ClientLauncher and reads back what it
 * recorded in client-run.txt under the user's .reverie directory: JVM options, program arguments
 * and NAME=value environment lines. The tests check that the session id appears only in the
 * environment, that launch options and settings become arguments, that old class path snapshots
 * are removed only once their client has exited, and what a ban check records. The run and status
 * files live in the real home directory, so each test deletes them first.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.solvovo.reverie.ReverieClient;

class ClientLauncherTest {
    /**
     * The real home directory, not the temporary one, so these files outlive the test and are
     * deleted before each run.
     */
    private static final Path reverieDir = Path.of(System.getProperty("user.home"), ".reverie");
    private static final Path runFile = reverieDir.resolve("script-data").resolve("client-run.txt");

    @TempDir
    Path settings;

    private final ClientLauncher launcher = new ClientLauncher(URI.create("https://config.example/jav_config.ws"),
            null, List.of("--fps=30", "--params", "x"), null, "1.2.3.4:1080");

    @BeforeEach
    void useTheTestClient() throws Exception {
        // Points the launcher at the directory or jar that holds the test client classes.
        System.setProperty("reverie.client.classpath",
                Path.of(ReverieClient.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        ClientSettings.setFile(settings);
        // With no heap given to the launcher, this setting becomes -Xmx256m.
        ClientSettings.setInt("clientHeapMb", 256);
        // Deleted so awaitRun waits for this test's file, not one left by an earlier run.
        Files.deleteIfExists(runFile);
        Files.deleteIfExists(reverieDir.resolve("character-status.json"));
    }

    private static List<String> awaitRun() throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds, then waits a further 200 ms so the
        // client can finish writing after the file appears.
        for (int i = 0; i < 200 && !Files.exists(runFile); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return Files.readAllLines(runFile);
    }

    @Test
    void anAccountClientGetsTheOptionsButNotTheSession() throws Exception {
        // Stored as Warn and expected on the command line as --log-level=warn.
        ClientSettings.setString("clientLogLevel", "Warn");
        launcher.launch("sub-1", "session-secret", new GameCharacter("123", "Zezima"),
                new ClientLaunchOptions(true, true, "5.6.7.8:1080:u:p", false)).get(10, TimeUnit.SECONDS);

        List<String> run = awaitRun();
        assertTrue(run.containsAll(List.of("-Xmx256m", "--account=sub-1", "--character=123", "--display-name=Zezima",
                "--capture", "--agent-control", "--config=https://config.example/jav_config.ws", "--log-level=warn",
                "--fps=30", "--params", "x", "REVERIE_JAGEX_SESSION=null", "REVERIE_PROXY=5.6.7.8:1080:u:p")), run.toString());
        // The session id appears nowhere in the recorded run, arguments or environment.
        assertFalse(run.toString().contains("session-secret"));
    }

    @Test
    void aSessionClientGetsItsSessionInTheEnvironmentOnly() throws Exception {
        // The heap given here, 1g, becomes -Xmx1g rather than the 256 MB setting.
        new ClientLauncher(URI.create("https://config.example/"), null, List.of(), "1g", null)
                .launch("session-secret", "123", (String) null, ClientLaunchOptions.DEFAULT).get(10, TimeUnit.SECONDS);

        List<String> run = awaitRun();
        assertTrue(run.containsAll(List.of("-Xmx1g", "--character=123", "--no-capture", "--log-level=debug",
                "REVERIE_JAGEX_SESSION=session-secret", "REVERIE_PROXY=null")), run.toString());
        // Exactly one line holds the secret, the environment entry.
        assertEquals(1, run.stream().filter(line -> line.contains("session-secret")).count());
    }

    @Test
    void aSnapshotOverADayOldIsKeptWhileItsClientRuns() throws Exception {
        new ClientLauncher(URI.create("https://config.example/"), null, List.of("--stay"), null, null)
                .launch("s", "123", (String) null, ClientLaunchOptions.DEFAULT).get(10, TimeUnit.SECONDS);
        awaitRun();
        // The trailing --stay argument picks out this client among all processes; the test
        // destroys it later.
        ProcessHandle client = ProcessHandle.allProcesses()
                .filter(process -> process.info().commandLine().orElse("").endsWith("--stay")).findFirst().orElseThrow();
        try {
            List<String> arguments = List.of(client.info().arguments().orElseThrow());
            // The class path after -cp lies inside the snapshot directory, so its parent is the
            // snapshot itself.
            Path snapshot = Path.of(arguments.get(arguments.indexOf("-cp") + 1)).getParent();
            // Backdated two days, past the one-day age the test name refers to.
            Files.setLastModifiedTime(snapshot, FileTime.from(Instant.now().minus(Duration.ofDays(2))));

            ClientLauncher.snapshotClasspath(System.getProperty("reverie.client.classpath"));
            // The snapshot survives the sweep while its client is still running.
            assertTrue(Files.isDirectory(snapshot));
            client.destroy();
            client.onExit().get(10, TimeUnit.SECONDS);
            ClientLauncher.snapshotClasspath(System.getProperty("reverie.client.classpath"));
            assertFalse(Files.exists(snapshot));
        } finally {
            // Kills the client even when an assertion above fails, so it does not outlive the
            // test.
            client.destroyForcibly();
        }
    }

    @Test
    void aBanCheckWaitsForTheClientAndItsRecordedStatus() throws Exception {
        ClientLaunchOptions banCheck = ClientLaunchOptions.DEFAULT.withBanCheck(true);
        // Allowed 60 seconds because the launch waits for the client and its recorded status
        // before completing.
        launcher.launch("sub-1", "s", new GameCharacter("123", "Zezima"), banCheck).get(60, TimeUnit.SECONDS);

        assertEquals(CharacterStatusStore.Status.BANNED,
                new CharacterStatusStore(reverieDir).load().get("123").getStatus());
        // The launcher's extra argument --fps=30 is absent from the ban check run.
        assertFalse(Files.readAllLines(runFile).contains("--fps=30"));

        // Character 456 gets no verdict, so the launch fails with an IOException pointing to the
        // client log.
        ExecutionException undecided = assertThrows(ExecutionException.class, () -> launcher.launch("sub-1", "s",
                new GameCharacter("456", "Undecided"), banCheck).get(60, TimeUnit.SECONDS));
        assertTrue(undecided.getCause() instanceof IOException);
        assertEquals("The ban test could not tell from the login response; see the client log",
                undecided.getCause().getMessage());
    }
}
