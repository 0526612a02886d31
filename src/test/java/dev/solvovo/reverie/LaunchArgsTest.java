/*
 * Checks Reverie.LaunchArgs parsing: which options are forwarded to the client and in what form,
 * which stay as launcher fields, how quickstart options combine, how the browser debug port comes
 * from the option or ClientSettings, and that refused input names the bad option.
 */
package dev.solvovo.reverie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import app.browser.ClientLaunchOptions;
import app.browser.ClientSettings;

class LaunchArgsTest {
    @TempDir
    Path settings;

    @Test
    void clientOptionsAreForwardedInOrderAndLauncherOptionsKept() {
        // Traced: "--world 301" becomes --world=301 after --script, single-dash options gain a
        // second dash, " night " is trimmed, heap becomes the launcher field "2g" and proxy and
        // heap are not forwarded, while everything from --params on is passed verbatim, including
        // a second --fps.
        Reverie.LaunchArgs args = Reverie.LaunchArgs.parse(new String[] {"--world", "301", "--fps=60",
                "--script=woodcutter", "-breaks= night ", "--breaks-start-now", "-minimize", "--no-render",
                "--heap=2G", "--proxy=10.0.0.1:1080:user:pass", "--capture", "--params", "a", "--fps=1"});

        assertEquals(List.of("--fps=60", "--script=woodcutter", "--world=301", "--breaks=night",
                "--breaks-start-now", "--minimize", "--no-render", "--params", "a", "--fps=1"), args.toLaunchArgs());
        assertEquals("2g", args.heap);
        assertEquals("10.0.0.1:1080:user:pass", args.proxy);
        assertEquals(new ClientLaunchOptions(true, false), args.toLaunchOptions());
        assertNull(args.character);
    }

    @Test
    void quickstartTakesASessionOrAccountWithACharacter() {
        // The display name is trimmed; --account with a character is the other quickstart form.
        Reverie.LaunchArgs session = Reverie.LaunchArgs.parse(new String[] {"--session=abc", "--character=123",
                "--display-name= Zezima "});
        assertEquals("abc", session.session);
        assertEquals("123", session.character);
        assertEquals("Zezima", session.displayName);
        assertEquals("main", Reverie.LaunchArgs.parse(new String[] {"--account=main", "--character=7"}).account);
    }

    @Test
    void browserDebugPortComesFromTheOptionOrTheSetting() throws Exception {
        // ClientSettings is pointed at this test's directory before any setting is read or
        // written.
        ClientSettings.setFile(settings);
        // With no option and the setting unset the port is 0; the setting gives 9222, and an
        // explicit option overrides it.
        assertEquals(0, Reverie.LaunchArgs.parse(new String[0]).resolveDebugPort());
        ClientSettings.setBoolean("browserDevPort", true);
        assertEquals(9222, Reverie.LaunchArgs.parse(new String[0]).resolveDebugPort());
        assertEquals(9333, Reverie.LaunchArgs.parse(new String[] {"--browser-debug-port=9333"}).resolveDebugPort());

        // A settings file that can't be read (an I/O error on every read) is not replaced by one key.
        Path file = settings.resolve("client-settings.properties");
        Files.delete(file);
        Files.createSymbolicLink(file, Path.of("/proc/self/mem"));
        // Still a symlink afterwards, so setBoolean left the file in place.
        ClientSettings.setBoolean("browserDevPort", false);
        assertTrue(Files.isSymbolicLink(file));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "--nope|Unknown option: --nope",
            "--fps=0|--fps",
            "--heap=512|--heap",
            "--world|--world",
            "--world=abc|--world",
            "-breaks=|-breaks",
            "--proxy=host:99999|--proxy port",
            "--proxy=bad host:1080|--proxy host",
            "--browser-debug-port=80|--browser-debug-port",
            "--session=a --account=b --character=1|not both",
            "--session=a --character=1x|numeric",
            "--account=a|--character",
            "--character=5|--session",
    })
    void badOptionsAndCombinationsAreRefusedByName(String line, String named) {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> Reverie.LaunchArgs.parse(line.split(" (?=-)")));
        assertTrue(error.getMessage().contains(named), error.getMessage());
    }
}
