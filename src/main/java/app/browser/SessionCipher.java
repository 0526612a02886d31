/*
 * Seals the launcher's saved files with AES-256-GCM under one key kept in the settings directory.
 * The key file is written on first use, owner-only, and read once per cipher. A sealed file is the
 * 12-byte nonce followed by the ciphertext and its 16-byte tag, so a changed, truncated or
 * foreign file fails to open and surfaces as an IOException.
 */
package app.browser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Authenticated encryption for the vault, the saved sessions and the browser cookies. */
final class SessionCipher {
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private final Path keyFile;
    private SecretKeySpec key;

    private SessionCipher(Path keyFile) {
        this.keyFile = keyFile;
    }

    /** The cipher whose key lives in the given directory; nothing is read until it is used. */
    static SessionCipher open(Path directory) {
        return new SessionCipher(directory.resolve("session.key"));
    }

    /** The file extension of sealed files. */
    static String extension() {
        return "enc";
    }

    synchronized byte[] encrypt(byte[] plaintext) throws IOException {
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(nonce);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, nonce, plaintext, 0, plaintext.length);
        byte[] result = Arrays.copyOf(nonce, NONCE_BYTES + sealed.length);
        System.arraycopy(sealed, 0, result, NONCE_BYTES, sealed.length);
        return result;
    }

    synchronized byte[] decrypt(byte[] sealed) throws IOException {
        if (sealed.length < NONCE_BYTES + TAG_BITS / 8) {
            throw new IOException("Encrypted file is too short");
        }
        return run(Cipher.DECRYPT_MODE, Arrays.copyOf(sealed, NONCE_BYTES), sealed, NONCE_BYTES,
                sealed.length - NONCE_BYTES);
    }

    private byte[] run(int mode, byte[] nonce, byte[] input, int offset, int length) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key(), new GCMParameterSpec(TAG_BITS, nonce));
            return cipher.doFinal(input, offset, length);
        } catch (GeneralSecurityException error) {
            throw new IOException(mode == Cipher.ENCRYPT_MODE
                    ? "Could not encrypt saved data" : "Saved data could not be decrypted", error);
        }
    }

    private SecretKeySpec key() throws IOException {
        if (key == null) {
            // Every cipher in this process shares the class lock, so two stores opening the same
            // directory for the first time make one key between them.
            synchronized (SessionCipher.class) {
                if (!Files.isRegularFile(keyFile)) {
                    Files.createDirectories(keyFile.getParent());
                    byte[] raw = new byte[32];
                    random.nextBytes(raw);
                    // A temporary file is created readable by its owner alone.
                    Path temporary = Files.createTempFile(keyFile.getParent(), "session", ".key");
                    Files.write(temporary, raw);
                    Files.move(temporary, keyFile, StandardCopyOption.ATOMIC_MOVE);
                }
            }
            byte[] raw = Files.readAllBytes(keyFile);
            if (raw.length != 32) {
                throw new IOException("The launcher's key file " + keyFile + " is damaged");
            }
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }
}
