/*
 * Checks the structure and claims of a JWT identity token without verifying its signature. parse
 * splits the token into three base64url segments, decodes the header and claims as JSON objects,
 * checks the fixed header values, issuer, audience, required string claims and the iat and exp
 * times, and exposes the signing input, signature bytes and kid. verifyNonce checks the nonce
 * claim against the value the caller supplies. Every rejection is an IOException with the same
 * invalid-token prefix.
 */
package app.browser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;

/** A Jagex consent ID token whose structure and claims have been checked. */
final class IdentityToken {
	private static final String ISSUER = "https://account.jagex.com/";

	/** The consent client ID the token must be issued to. */
	static final String AUDIENCE = "<consent-client-id>";

	private final String token;

	private final String signingInput;
	private final byte[] signature;
	private final JsonObject header;
	private final JsonObject claims;

	private IdentityToken(String token, String signingInput, byte[] signature,
						  JsonObject header, JsonObject claims) {
		this.token = token;

		this.signingInput = signingInput;
		this.signature = signature;
		this.header = header;
		this.claims = claims;
	}

	static IdentityToken parse(String token, String logPrefix) throws IOException {
		AuthLog.log(logPrefix + " identity-token validation started");
		if (token == null) {
			throw newInvalidToken("token is null");
		}
		AuthLog.logValue(logPrefix + "_TOKEN_LENGTH", token.length());
		// Only the token's length and its SHA-256 digest are logged, never the token text.
		AuthLog.logValue(logPrefix + "_TOKEN_SHA256", sha256Hex(token));
		// The -1 limit keeps trailing empty parts, so a.b. splits into three parts with an empty
		// signature and fails the segment check.
		var segments = token.split("\\.", -1);
		AuthLog.logValue(logPrefix + "_JWT_SEGMENT_COUNT", segments.length);
		if (segments.length != 3 || segments[0].isEmpty() || segments[1].isEmpty()
				|| segments[2].isEmpty()) {
			throw newInvalidToken("token must contain exactly three non-empty JWT segments");
		}
		JsonObject header = decodeSegment(segments[0], "header"), claims = decodeSegment(segments[1], "claims");
		byte[] signature;
		try {
			// The URL-safe decoder accepts only the base64url alphabet, so standard base64
			// characters such as + or / are rejected.
			signature = Base64.getUrlDecoder().decode(segments[2]);
		} catch (IllegalArgumentException ex) {
			throw newInvalidToken("signature is not base64url", ex);
		}
		AuthLog.logValue(logPrefix + "_JWT_HEADER", header);
		AuthLog.logValue(logPrefix + "_JWT_CLAIM_NAMES", claims.keySet());
		AuthLog.logValue(logPrefix + "_JWT_SIGNATURE_BYTES", signature.length);
		requireClaim(header, "alg", "RS256");
		requireClaim(header, "typ", "JWT");
		// The kid must be a non-blank string; it is exposed through getKeyId.
		getRequiredString(header, "kid");
		requireClaim(claims, "iss", ISSUER);
		checkAudience(claims);
		getRequiredString(claims, "nonce");
		getRequiredString(claims, "sub");
		getRequiredString(claims, "jti");
		long now = Instant.now().getEpochSecond(), issuedAt = getRequiredLong(claims, "iat"),
				expiresAt = getRequiredLong(claims, "exp");
		AuthLog.logValue(logPrefix + "_NOW_EPOCH_SECONDS", now);
		AuthLog.logValue(logPrefix + "_ISSUED_AT", Instant.ofEpochSecond(issuedAt));
		AuthLog.logValue(logPrefix + "_EXPIRES_AT", Instant.ofEpochSecond(expiresAt));
		AuthLog.logValue(logPrefix + "_SECONDS_UNTIL_EXPIRY", expiresAt - now);
		// iat may lead the local clock by up to 60 seconds, e.g. with now at 1000 an iat of 1060
		// passes and 1061 fails; exp must be later than both now and iat.
		if (issuedAt > now + 60) {
			throw newInvalidToken("token was issued in the future");
		}
		if (expiresAt <= now) {
			throw newInvalidToken("token is expired");
		}
		if (expiresAt <= issuedAt) {
			throw newInvalidToken("token expiry does not follow its issue time");
		}
		AuthLog.logValue(logPrefix + "_JWT_KID", header.get("kid").getAsString());
		AuthLog.log(logPrefix + " identity-token structure and claims accepted");
		// The signing input is the first two segments exactly as received, joined by a dot.
		return new IdentityToken(token,
				segments[0] + "." + segments[1], signature, header, claims);
	}

	String getSigningInput() {
		return signingInput;
	}

	byte[] getSignature() {
		// Returns a copy so callers cannot change the stored bytes.
		return signature.clone();
	}

	String getKeyId() {
		return header.get("kid").getAsString();
	}

	/**
	 * Checks that the token's nonce is the one sent with the consent request.
	 */
	void verifyNonce(String expectedNonce) throws IOException {
		// parse has already required a non-blank nonce string, so this lookup finds a value.
		var actualNonce = claims.get("nonce").getAsString();
		if (!expectedNonce.equals(actualNonce)) {
			throw newInvalidToken("nonce does not match the consent request");
		}
	}

	private static JsonObject decodeSegment(String segment, String name) throws IOException {
		try {
			var bytes = Base64.getUrlDecoder().decode(segment);
			var json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
			if (!json.isJsonObject()) {
				// This IOException is not caught by the handler below and reaches the caller
				// unchanged.
				throw newInvalidToken(name + " is not a JSON object");
			}
			return json.getAsJsonObject();
		} catch (IllegalArgumentException | IllegalStateException | JsonParseException ex) {
			throw newInvalidToken(name + " is not valid base64url JSON", ex);
		}
	}

	private static void checkAudience(JsonObject claims) throws IOException {
		var audience = claims.get("aud");
		var matches = false;
		// aud may be a single string or an array; an array matches if any element equals AUDIENCE,
		// and a missing aud or one of another type fails.
		if (audience != null && audience.isJsonPrimitive()) {
			matches = AUDIENCE.equals(audience.getAsString());
		} else if (audience != null && audience.isJsonArray()) {
			for (var value : audience.getAsJsonArray()) {
				matches |= value.isJsonPrimitive()
						&& AUDIENCE.equals(value.getAsString());
			}
		}
		if (!matches) {
			throw newInvalidToken("token audience is not RuneLite's Jagex consent client");
		}
	}

	private static void requireClaim(JsonObject object, String name, String expected)
			throws IOException {
		var actual = getRequiredString(object, name);
		if (!expected.equals(actual)) {
			// The message carries both the actual and the expected value.
			throw newInvalidToken(name + " is " + actual + ", expected " + expected);
		}
	}

	private static String getRequiredString(JsonObject object, String name) throws IOException {
		var value = object.get(name);
		// Only non-blank JSON strings pass; numbers and booleans are rejected.
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
				|| value.getAsString().isBlank()) {
			throw newInvalidToken("missing or invalid " + name);
		}
		return value.getAsString();
	}

	private static long getRequiredLong(JsonObject object, String name) throws IOException {
		try {
			var value = object.get(name);
			// Only JSON numbers pass, so a time written as a quoted string such as "1000" is
			// rejected.
			if (value == null || !value.isJsonPrimitive()
					|| !value.getAsJsonPrimitive().isNumber()) {
				throw newInvalidToken("missing or invalid " + name);
			}
			return value.getAsLong();
		} catch (NumberFormatException ex) {
			throw newInvalidToken("missing or invalid " + name, ex);
		}
	}

	static String sha256Hex(String value) throws IOException {
		try {
			var digest = MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8));
			var hex = new StringBuilder(digest.length * 2);
			for (var b : digest) {
				// Masking with 0xff gives each byte as exactly two lowercase hex digits, 64
				// characters in total.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException("SHA-256 is unavailable", ex);
		}
	}

	private static IOException newInvalidToken(String reason) {
		return new IOException("Invalid Jagex consent ID token: " + reason);
	}

	private static IOException newInvalidToken(String reason, Throwable cause) {
		return new IOException("Invalid Jagex consent ID token: " + reason, cause);
	}
}
