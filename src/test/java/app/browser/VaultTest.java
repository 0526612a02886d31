/*
 * Checks the encrypted stores in a settings directory, whose file names end in
 * SessionCipher.extension(). AccountStore must round-trip accounts and their characters without
 * the session id appearing in the file, and refuse a file copied from another settings directory
 * or with one changed bit. SessionStore must save, clear, and treat an unreadable session file as
 * no session.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VaultTest {
    @TempDir
    Path settings;
    /**
     * A second directory, so the same file can be tried under other settings.
     */
    @TempDir
    Path otherSettings;

    @Test
    void savedAccountsComeBackFromTheEncryptedFile() throws IOException {
        AccountStore store = new AccountStore(settings);
        // A directory with no file yet loads as an empty list.
        assertEquals(List.of(), store.loadAccounts());
        StoredAccount account = new StoredAccount("sub-1", "Alice", "session-secret");
        account.setCharacters(List.of(new GameCharacter("123", "Zezima"), new GameCharacter("456", null)));
        // needsSignIn shows up after loading as the " (sign in again)" suffix of the added-account
        // text.
        account.needsSignIn = true;
        store.saveAccounts(List.of(account));

        Path file = settings.resolve("accounts." + SessionCipher.extension());
        // ISO-8859-1 maps every byte to one character, so the raw bytes can be searched for the
        // secret without decoding errors.
        assertFalse(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("session-secret"));
        StoredAccount loaded = new AccountStore(settings).loadAccounts().get(0);
        assertEquals("sub-1", loaded.subject);
        assertEquals("Alice (sign in again)", loaded.toAddedAccount().toString());
        assertEquals("session-secret", loaded.sessionId);
        assertEquals(account.charactersCheckedAt, loaded.charactersCheckedAt);
        assertEquals("Zezima", loaded.getCharacters().get(0).getDisplayName());
        // A character with a null display name is shown as "New character".
        assertEquals("New character", loaded.getCharacters().get(1).toString());
        assertTrue(loaded.isValid());
    }

    @Test
    void aChangedOrForeignVaultIsAnIOException() throws IOException {
        new AccountStore(settings).saveAccounts(List.of(new StoredAccount("sub-1", "Alice", "session-1")));
        Path file = settings.resolve("accounts." + SessionCipher.extension());
        Files.copy(file, otherSettings.resolve(file.getFileName()));
        // The same bytes are refused under another settings directory.
        assertThrows(IOException.class, () -> new AccountStore(otherSettings).loadAccounts());

        byte[] bytes = Files.readAllBytes(file);
        // Flipping the lowest bit of the last byte must make the load fail.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file, bytes);
        assertThrows(IOException.class, () -> new AccountStore(settings).loadAccounts());
    }

    @Test
    void theReverieSessionIsSavedAndClearedAndAnUnreadableOneCountsAsNone() throws IOException {
        SessionStore store = new SessionStore(settings);
        // With no session saved, withSavedSession returns null.
        assertNull(store.withSavedSession(saved -> saved));
        store.save(new AuthSession("token-1", "user-1", "a@example.org", "A"));
        assertEquals("token-1", new SessionStore(settings).withSavedSession(AuthSession::getAccessToken));

        store.clear();
        assertNull(store.withSavedSession(saved -> saved));
        // A file that was never sealed counts as no session instead of throwing.
        Files.writeString(settings.resolve("reverie-session." + SessionCipher.extension()), "not sealed");
        assertNull(store.withSavedSession(saved -> saved));
    }
}
