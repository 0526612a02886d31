/*
 * Builds RS256-signed tokens with the claims IdentityToken expects, plus a one-key JWKS document,
 * from an RSA key pair generated once when the class loads. Both share that key pair and every
 * token names KEY_ID in its header, so a token verifies against jwks(KEY_ID) and finds no key in a
 * set built with another ID.
 */
package app.browser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

/** Jagex-shaped identity tokens signed with a key made for the tests, and that key's JWKS. */
final class TestTokens {
    static final String KEY_ID = "test-key";
    /**
     * Generating a 2048-bit key is slow, so it is done once per JVM and shared by every test.
     */
    static final KeyPair keys = generate();

    static String idToken(String subject, String nickname, String nonce) {
        // Tokens are issued now and expire 600 seconds later; the random jti keeps two tokens with
        // the same arguments distinct.
        long now = Instant.now().getEpochSecond();
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", "https://account.jagex.com/");
        claims.addProperty("aud", IdentityToken.AUDIENCE);
        claims.addProperty("sub", subject);
        claims.addProperty("nickname", nickname);
        claims.addProperty("nonce", nonce);
        claims.addProperty("jti", UUID.randomUUID().toString());
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 600);
        JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        header.addProperty("typ", "JWT");
        header.addProperty("kid", KEY_ID);
        // The signed input is the base64url header and claims joined by '.', and the signature
        // over its ASCII bytes becomes the third segment.
        String input = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(input.getBytes(StandardCharsets.US_ASCII));
            return input + "." + encode(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String jwks(String keyId) {
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        JsonObject jwk = new JsonObject();
        jwk.addProperty("kty", "RSA");
        jwk.addProperty("kid", keyId);
        // Modulus and exponent are written as base64url big-endian magnitudes without a sign byte.
        jwk.addProperty("n", encode(unsigned(key.getModulus().toByteArray())));
        jwk.addProperty("e", encode(unsigned(key.getPublicExponent().toByteArray())));
        JsonArray list = new JsonArray();
        list.add(jwk);
        JsonObject set = new JsonObject();
        set.add("keys", list);
        return set.toString();
    }

    /**
     * BigInteger.toByteArray is two's complement, so a 2048-bit modulus with its top bit set comes
     * out as 257 bytes led by zero; dropping that byte leaves the 256-byte magnitude.
     */
    private static byte[] unsigned(byte[] value) {
        return value[0] == 0 ? java.util.Arrays.copyOfRange(value, 1, value.length) : value;
    }

    /**
     * Token segments and key fields both use URL-safe Base64 without padding.
     */
    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Checked exceptions are rethrown unchecked so the static field initializer can call this.
     */
    private static KeyPair generate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
