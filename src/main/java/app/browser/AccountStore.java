/*
 * The saved-accounts vault: every account in one encrypted JSON file in the settings directory,
 * written whole through a temporary file and an atomic move. A missing file means no accounts
 * have been saved; a file that doesn't decrypt or parse is an IOException.
 */
package app.browser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/** The encrypted file of saved accounts. */
public final class AccountStore implements AccountVault {
    private static final Type listType = new TypeToken<List<StoredAccount>>() {}.getType();

    private final Path file;
    private final SessionCipher cipher;
    private final Gson gson = new Gson();

    public AccountStore(Path settingsDirectory) {
        this.file = settingsDirectory.resolve("accounts." + SessionCipher.extension());
        this.cipher = SessionCipher.open(settingsDirectory);
    }

    @Override
    public synchronized List<StoredAccount> loadAccounts() throws IOException {
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        byte[] plaintext = cipher.decrypt(Files.readAllBytes(file));
        try {
            List<StoredAccount> accounts = gson.fromJson(new String(plaintext, StandardCharsets.UTF_8), listType);
            return accounts == null ? List.of() : accounts;
        } catch (JsonParseException damaged) {
            throw new IOException("Saved accounts file is damaged", damaged);
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    @Override
    public synchronized void saveAccounts(List<StoredAccount> accounts) throws IOException {
        SessionStore.writeEncrypted(cipher, file, gson.toJson(accounts, listType).getBytes(StandardCharsets.UTF_8));
    }
}
