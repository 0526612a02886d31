/*
 * Checks that an installed FileLogger copies System.out, System.err and logging records at or
 * above its level into <name>.log in the given directory, and that close restores the console and
 * stops the capture. Also checks that LogLevel.parse trims and ignores case and refuses unknown
 * names.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerTest {
    @TempDir
    Path logs;

    @Test
    void printedLinesAndLauncherRecordsAtTheLevelReachTheFileUntilClosed() throws Exception {
        // Kept so the test can assert that close puts back the original stream.
        PrintStream console = System.out;
        Logger launcherLogger = Logger.getLogger("app.browser.FileLoggerTest");
        // At DEBUG the test expects fine records to reach the file and finest records to be
        // dropped.
        FileLogger logger = new FileLogger(logs, "reverie-launcher", FileLogger.LogLevel.DEBUG);
        logger.install();
        try {
            System.out.println("printed line");
            System.err.println("error line");
            launcherLogger.fine("debug record");
            launcherLogger.finest("trace record");
        } finally {
            // Closing in finally restores the console streams even if a print throws.
            logger.close();
        }
        assertSame(console, System.out);
        // Printed after close, so it must not appear in the file.
        System.out.println("after close");

        String log = Files.readString(logs.resolve("reverie-launcher.log"));
        assertTrue(log.contains("printed line") && log.contains("error line") && log.contains("debug record"), log);
        assertFalse(log.contains("trace record") || log.contains("after close"), log);
    }

    @Test
    void logLevelsParseInAnyCase() {
        assertEquals(FileLogger.LogLevel.WARN, FileLogger.LogLevel.parse(" warn "));
        assertThrows(IllegalArgumentException.class, () -> FileLogger.LogLevel.parse("verbose"));
    }
}
