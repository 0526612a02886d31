/*
 * Checks an identity token's RS256 signature against a JSON Web Key Set: the RSA key whose kid is
 * the token's key ID is built from its modulus and exponent, and SHA256withRSA is verified over
 * the token's signing input.
 */
package app.browser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

/** Verifies a Jagex identity token with Jagex's published signing keys. */
final class JwksVerifier {
    private JwksVerifier() {
    }

    static void verify(IdentityToken token, String jwksText) throws IOException {
        PublicKey key = null;
        try {
            for (JsonElement element : JsonParser.parseString(jwksText).getAsJsonObject().getAsJsonArray("keys")) {
                JsonObject jwk = element.getAsJsonObject();
                if ("RSA".equals(jwk.get("kty").getAsString()) && jwk.has("kid")
                        && token.getKeyId().equals(jwk.get("kid").getAsString())) {
                    key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                            unsigned(jwk.get("n").getAsString()), unsigned(jwk.get("e").getAsString())));
                }
            }
        } catch (RuntimeException | GeneralSecurityException unreadable) {
            throw new IOException("Jagex's signing keys could not be read", unreadable);
        }
        if (key == null) {
            throw new IOException("No Jagex signing key matches the token's key ID");
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(token.getSigningInput().getBytes(StandardCharsets.US_ASCII));
            if (signature.verify(token.getSignature())) {
                return;
            }
        } catch (GeneralSecurityException invalid) {
            throw new IOException("The Jagex identity token's signature is invalid", invalid);
        }
        throw new IOException("The Jagex identity token's signature is invalid");
    }

    private static BigInteger unsigned(String base64Url) {
        return new BigInteger(1, Base64.getUrlDecoder().decode(base64Url));
    }
}
