/*
 * Copies the launcher's output into a log file. install points System.out and System.err at
 * streams that write to both the console and the file, and adds a java.util.logging handler that
 * writes the launcher's records at or above the chosen level to the same file. close undoes both.
 */
package app.browser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/** Writes what the launcher prints and logs to a file in a log directory. */
public final class FileLogger {
    /** How much is logged; clients get the lower-case name. */
    public enum LogLevel {
        TRACE(Level.FINEST), DEBUG(Level.FINE), INFO(Level.INFO), WARN(Level.WARNING), ERROR(Level.SEVERE);

        private final Level level;

        LogLevel(Level level) {
            this.level = level;
        }

        /** The level with this name in any letter case. */
        public static LogLevel parse(String name) {
            for (LogLevel value : values()) {
                if (value.name().equalsIgnoreCase(name.trim())) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown log level: " + name);
        }
    }

    /** Held here, since java.util.logging forgets the level of a logger nothing references. */
    private static final List<Logger> launcherLoggers =
            List.of(Logger.getLogger("app.browser"), Logger.getLogger("dev.solvovo.reverie"));

    private final Path logFile;
    private final LogLevel level;
    private PrintStream consoleOut;
    private PrintStream consoleErr;
    private OutputStream file;
    private Handler handler;

    public FileLogger(Path logDirectory, String name, LogLevel level) {
        this.logFile = logDirectory.resolve(name + ".log");
        this.level = level;
    }

    public synchronized void install() throws IOException {
        Logger root = Logger.getLogger("");
        // Asking for the handlers makes java.util.logging set up its console handler now, on the
        // real System.err, so a record reaches the file once, through the handler below.
        root.getHandlers();
        Files.createDirectories(logFile.getParent());
        file = new FileOutputStream(logFile.toFile(), true);
        consoleOut = System.out;
        consoleErr = System.err;
        System.setOut(new PrintStream(new Tee(consoleOut, file), true));
        System.setErr(new PrintStream(new Tee(consoleErr, file), true));
        handler = new StreamHandler(file, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                synchronized (file) {
                    super.publish(record);
                    flush();
                }
            }
        };
        handler.setLevel(level.level);
        // The level applies to the launcher's own loggers; libraries keep theirs.
        for (Logger logger : launcherLoggers) {
            logger.setLevel(level.level);
        }
        root.addHandler(handler);
    }

    public synchronized void close() {
        if (handler == null) {
            return;
        }
        System.setOut(consoleOut);
        System.setErr(consoleErr);
        Logger.getLogger("").removeHandler(handler);
        // Closing the handler closes the file it writes to.
        handler.close();
        handler = null;
    }

    /** Writes everything to the console first, then to the shared file. */
    private static final class Tee extends OutputStream {
        private final OutputStream console;
        private final OutputStream file;

        Tee(OutputStream console, OutputStream file) {
            this.console = console;
            this.file = file;
        }

        @Override
        public void write(int value) throws IOException {
            write(new byte[] {(byte) value}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            console.write(bytes, offset, length);
            synchronized (file) {
                file.write(bytes, offset, length);
            }
        }

        @Override
        public void flush() throws IOException {
            console.flush();
            file.flush();
        }
    }
}
