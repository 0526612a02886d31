/*
 * A process-wide key-value store kept in a properties file in a directory given once through
 * setFile. Every getter reads the whole file again, so values written by any caller show up on the
 * next read. Every setter reads the file, changes one key and writes it back through a temporary
 * file. Until setFile is called, getters return their defaults and setters do nothing.
 */
package app.browser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ClientSettings {
    private static final Logger log = Logger.getLogger(ClientSettings.class.getName());
    private static final Object lock = new Object();

    /**
     * Volatile so a path set on one thread is seen by readers on others; a null value means no
     * file has been chosen yet.
     */
    private static volatile Path file;

    private ClientSettings() {
    }

    public static void setFile(Path path) {
        // The argument is a directory; the settings file name is always resolved inside it.
        ClientSettings.file = path.resolve("client-settings.properties");
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        var value = load().getProperty(key);
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other stored
        // text, such as "yes", reads as false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int getInt(String key, int defaultValue) {
        var value = load().getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are allowed, so " 42 " reads as 42; text such as "abc" or a
            // number beyond int range falls back to defaultValue.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    public static String getString(String key, String defaultValue) {
        var value = load().getProperty(key);
        return value == null ? defaultValue : value;
    }

    public static void setString(String key, String value) {
        save(key, value);
    }

    public static void setBoolean(String key, boolean value) {
        save(key, Boolean.toString(value));
    }

    public static void setInt(String key, int value) {
        save(key, Integer.toString(value));
    }

    private static void save(String key, String value) {
        var path = ClientSettings.file;
        if (path == null) {
            return;
        }
        // The read-modify-write runs under the lock so two concurrent setters cannot each load the
        // old file and drop the other's key.
        synchronized (lock) {
            var properties = new Properties();
            try {
                // Unlike load(), a read error stops the save, so the keys it could not read are
                // not written away.
                if (Files.isRegularFile(path)) {
                    try (var input = Files.newInputStream(path)) {
                        properties.load(input);
                    }
                }
                properties.setProperty(key, value);
                Files.createDirectories(path.getParent());
                // Write to a temporary file first, then move it over the settings file atomically
                var temporary = Files.createTempFile(path.getParent(), "client-settings", ".tmp");
                try {
                    try (var output = Files.newOutputStream(temporary)) {
                        properties.store(output, "Reverie client settings");
                    }
                    // On any IOException, including a file system that refuses an atomic move, the
                    // warning is logged and the new value is not kept.
                    Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } finally {
                    // Gone after a successful move; after a failed store or move it is removed.
                    Files.deleteIfExists(temporary);
                }
            } catch (IOException e) {
                log.log(Level.WARNING, "Could not save client setting " + key, e);
            }
        }
    }

    /**
     * Returns an empty Properties when no file is set or the file is missing. After a read error
     * it returns whatever was loaded before the failure.
     */
    private static Properties load() {
        var properties = new Properties();
        var path = ClientSettings.file;
        if (path == null || !Files.isRegularFile(path)) {
            return properties;
        }
        synchronized (lock) {
            try (var input = Files.newInputStream(path)) {
                properties.load(input);
            } catch (IOException e) {
                log.log(Level.WARNING, "Could not read client settings", e);
            }
        }
        return properties;
    }
}
