/*
 * Persists a browser cookie list per session key as an encrypted JSON file named by the SHA-256
 * hex of the key, and the Reverie server session that AuthClient keeps in one more such file.
 * Saving maps cookies to Gson-friendly SavedCookie objects, serialises them, encrypts the result
 * and atomically replaces the file. Loading reverses these steps and falls
 * back to an empty list on any read, decrypt or parse failure. The public operations synchronize
 * on the instance, so one store never interleaves a save with a load or a delete.
 */
package app.browser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.cef.network.CefCookie;

/** Stores browser cookies encrypted, one file per session key, and the Reverie server session. */
final class SessionStore {
    private final Path sessionDir;
    private final Path authSessionFile;
    private final SessionCipher cipher;
    private final Gson gson = new Gson();

    SessionStore(Path authDir) {
        this.sessionDir = authDir.resolve("browser-sessions");
        this.authSessionFile = authDir.resolve("reverie-session." + SessionCipher.extension());
        this.cipher = SessionCipher.open(authDir);
    }

    synchronized List<CefCookie> loadSession(String key) {
        Path file = sessionFile(key);
        try {
            // A missing file, or one over 1,000,000 bytes, counts as no session and is not read
            // into memory.
            if (!Files.isRegularFile(file) || Files.size(file) > 1_000_000) {
                return List.of();
            }
            byte[] encrypted = Files.readAllBytes(file);
            byte[] plaintext = cipher.decrypt(encrypted);
            try {
                List<SavedCookie> saved = gson.fromJson(
                    new String(plaintext, StandardCharsets.UTF_8),
                    new TypeToken<List<SavedCookie>>() {}.getType()
                );
                List<CefCookie> cookies = new ArrayList<>();
                if (saved != null) {
                    for (SavedCookie cookie : saved) {
                        // Entries without a name or domain are skipped, because toCookie supplies
                        // defaults only for value and path.
                        if (cookie != null && cookie.name != null && cookie.domain != null) {
                            cookies.add(cookie.toCookie());
                        }
                    }
                }
                return cookies;
            } finally {
                // The decrypted buffer is zeroed whether or not parsing succeeds; the String and
                // cookie objects built from it are not zeroed.
                Arrays.fill(plaintext, (byte)0);
            }
        } catch (IOException | RuntimeException exception) {
            // Any failure, including a file that no longer decrypts, returns an empty list, so the
            // caller signs in again instead of failing.
            AuthLog.log("Saved browser session could not be read; signing in again");
            return List.of();
        }
    }

    synchronized void saveSession(String key, List<CefCookie> cookies) throws IOException {
        List<SavedCookie> saved = new ArrayList<>(cookies.size());
        for (CefCookie cookie : cookies) {
            saved.add(SavedCookie.fromCookie(cookie));
        }
        writeEncrypted(cipher, sessionFile(key), gson.toJson(saved).getBytes(StandardCharsets.UTF_8));
    }

    /** Encrypts the plaintext into target, then zeroes the plaintext. */
    static void writeEncrypted(SessionCipher cipher, Path target, byte[] plaintext) throws IOException {
        byte[] encrypted;
        try {
            Files.createDirectories(target.getParent());
            // Writing a sibling temporary file and then moving it over the target with ATOMIC_MOVE
            // means a reader sees either the old file or the complete new one, never a partial
            // write.
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            encrypted = cipher.encrypt(plaintext);
            Files.write(temporary, encrypted);
            Files.move(
                temporary,
                target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            );
        } finally {
            Arrays.fill(plaintext, (byte)0);
        }
    }

    synchronized void deleteSession(String key) throws IOException {
        Files.deleteIfExists(sessionFile(key));
    }

    /** What withSavedSession runs with the saved Reverie server session. */
    interface SavedSessionCallback<T> {
        T apply(AuthSession savedSession) throws IOException;
    }

    /**
     * Hands the saved Reverie server session to the callback and returns its result, holding the
     * store meanwhile, so the callback may clear or save it. A missing file, or one that no longer
     * decrypts or parses, is handed over as null.
     */
    synchronized <T> T withSavedSession(SavedSessionCallback<T> callback) throws IOException {
        AuthSession saved = null;
        try {
            if (Files.isRegularFile(authSessionFile)) {
                byte[] plaintext = cipher.decrypt(Files.readAllBytes(authSessionFile));
                try {
                    saved = gson.fromJson(new String(plaintext, StandardCharsets.UTF_8), AuthSession.class);
                } finally {
                    Arrays.fill(plaintext, (byte)0);
                }
            }
        } catch (IOException | RuntimeException exception) {
            AuthLog.log("Saved Reverie session could not be read; signing in again");
        }
        return callback.apply(saved);
    }

    synchronized void save(AuthSession session) throws IOException {
        writeEncrypted(cipher, authSessionFile, gson.toJson(session).getBytes(StandardCharsets.UTF_8));
    }

    synchronized void clear() throws IOException {
        Files.deleteIfExists(authSessionFile);
    }

    /**
     * Hashing gives a fixed 64-hex-character name with no path separators, whatever the key
     * contains.
     */
    private Path sessionFile(String key) {
        return sessionDir.resolve(sha256Hex(key) + "." + SessionCipher.extension());
    }

    private static String sha256Hex(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(bytes.length * 2);
            for (byte current : bytes) {
                // Masking with 0xff turns a negative byte into the range 0 to 255 before
                // formatting; (byte) -1 becomes 255 and prints as "ff".
                result.append(String.format("%02x", current & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Plain mutable fields let Gson fill instances through the private constructor; dates are
     * stored as epoch milliseconds.
     */
    static final class SavedCookie {
        String name;
        String value;
        String domain;
        String path;
        boolean secure;
        boolean httpOnly;
        long creation;
        long lastAccess;
        boolean hasExpires;
        long expires;

        private SavedCookie() {
        }

        static SavedCookie fromCookie(CefCookie cookie) {
            SavedCookie result = new SavedCookie();
            result.name = cookie.name;
            result.value = cookie.value;
            result.domain = cookie.domain;
            result.path = cookie.path;
            result.secure = cookie.secure;
            result.httpOnly = cookie.httponly;
            result.creation = toMillis(cookie.creation);
            result.lastAccess = toMillis(cookie.lastAccess);
            result.hasExpires = cookie.hasExpires;
            result.expires = toMillis(cookie.expires);
            return result;
        }

        CefCookie toCookie() {
            return new CefCookie(
                name,
                value == null ? "" : value,
                domain,
                path == null ? "/" : path,
                secure,
                httpOnly,
                new Date(creation),
                new Date(lastAccess),
                hasExpires,
                new Date(expires)
            );
        }

        /**
         * A null date is stored as 0, which toCookie restores as the epoch rather than as null.
         */
        private static long toMillis(Date date) {
            return date == null ? 0 : date.getTime();
        }
    }
}
