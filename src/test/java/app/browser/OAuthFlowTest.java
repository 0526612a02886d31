/*
 * Exercises OAuthFlow's two sign-in legs against a MockWebServer: the launcher leg, whose
 * authorization code is exchanged with a PKCE verifier at the token endpoint, and the consent leg,
 * whose id token arrives in the callback fragment and is checked against the leg's state and
 * nonce. Tokens come from TestTokens, signed with a generated RSA key, so JwksVerifier and
 * IdentityToken.parse can be tried with matching, unknown and tampered keys and claims. The
 * interceptor keeps each request's path, so the flow's real URLs are built and asserted while the
 * calls land on the mock server.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OAuthFlowTest {
    /**
     * Base of the launcher callback; tests append the code and state query parameters to it.
     */
    private static final String REDIRECT = "https://secure.runescape.com/m=weblogin/launcher-redirect";

    private final MockWebServer jagex = new MockWebServer();
    // Sends what the flow addresses to account.jagex.com to the mock server instead.
    private final OAuthFlow flow = new OAuthFlow(new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(jagex.url(chain.request().url().encodedPath())).build()))
            .build());

    @AfterEach
    void stop() throws IOException {
        jagex.shutdown();
    }

    @Test
    void theLauncherLegTradesItsCodeWithTheVerifierForAToken() throws Exception {
        // The no-argument authLeg asks for prompt=login, while authLeg(false) leaves the prompt
        // parameter out.
        OAuthFlow.AuthLeg leg = flow.authLeg();
        HttpUrl url = HttpUrl.get(leg.url);
        assertEquals("account.jagex.com", url.host());
        assertEquals("login", url.queryParameter("prompt"));
        assertEquals("S256", url.queryParameter("code_challenge_method"));
        // The challenge must be the SHA-256 of the verifier's ASCII bytes, base64url-encoded
        // without padding, as the S256 method requires.
        byte[] challenge = MessageDigest.getInstance("SHA-256").digest(leg.codeVerifier.getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(challenge), url.queryParameter("code_challenge"));
        assertNull(HttpUrl.get(flow.authLeg(false).url).queryParameter("prompt"));

        // Reusing the leg's own state makes this a callback the exchange will accept.
        String callback = REDIRECT + "?code=code-1&state=" + url.queryParameter("state");
        assertTrue(OAuthFlow.isLauncherCallback(callback));
        // A different path on the same host, or an error in place of a code, is not a launcher
        // callback.
        assertFalse(OAuthFlow.isLauncherCallback("https://secure.runescape.com/elsewhere?code=code-1&state=x"));
        assertFalse(OAuthFlow.isLauncherCallback(REDIRECT + "?error=access_denied&state=x"));

        String token = TestTokens.idToken("sub-1", "Alice", "n");
        // The token endpoint's id_token is returned as it stands, and accountOf reads its sub
        // claim.
        jagex.enqueue(new MockResponse().setBody("{\"id_token\":\"" + token + "\"}"));
        assertEquals(token, flow.exchange(leg, callback));
        assertEquals("sub-1", OAuthFlow.accountOf(token));
        RecordedRequest exchange = jagex.takeRequest();
        // The path survives the interceptor's rewrite, so this shows where the flow sent the
        // exchange.
        assertEquals("/oauth2/token", exchange.getPath());
        String form = exchange.getBody().readUtf8();
        // The form must carry the grant type, the callback's code and the verifier generated for
        // this leg.
        assertTrue(form.contains("grant_type=authorization_code") && form.contains("code=code-1")
                && form.contains("code_verifier=" + leg.codeVerifier), form);
    }

    @Test
    void aCallbackForAnotherRequestOrARefusedCodeFails() {
        OAuthFlow.AuthLeg leg = flow.authLeg(false);
        // A state mismatch fails before any HTTP call, shown by the request count staying at 0.
        assertThrows(SignInException.class, () -> flow.exchange(leg, REDIRECT + "?code=code-1&state=other"));
        assertEquals(0, jagex.getRequestCount());

        // A 400 from the token endpoint becomes a SignInException whose message quotes the status
        // code.
        jagex.enqueue(new MockResponse().setResponseCode(400).setBody("{\"error\":\"invalid_grant\"}"));
        SignInException refused = assertThrows(SignInException.class,
                () -> flow.exchange(leg, REDIRECT + "?code=code-1&state=" + leg.state));
        assertEquals("Jagex did not accept the sign-in (HTTP 400). Please try again", refused.getMessage());
    }

    @Test
    void theConsentTokenIsCheckedForStateNonceAndSigningKey() throws Exception {
        String first = TestTokens.idToken("sub-1", "Alice", "n");
        // The consent leg sends the earlier token as id_token_hint and IdentityToken.AUDIENCE as
        // client_id.
        OAuthFlow.ConsentLeg leg = flow.consentLeg(first);
        HttpUrl url = HttpUrl.get(leg.url);
        assertEquals(IdentityToken.AUDIENCE, url.queryParameter("client_id"));
        assertEquals(first, url.queryParameter("id_token_hint"));

        // The consent token is made with the leg's nonce and delivered after '#' with the leg's
        // state.
        String consent = TestTokens.idToken("sub-1", "Alice", leg.nonce);
        String callback = "http://localhost/#id_token=" + consent + "&code=c&state=" + leg.state;
        assertTrue(OAuthFlow.isConsentCallback(callback));
        // The host must be exactly localhost; one that merely begins with it is refused.
        assertFalse(OAuthFlow.isConsentCallback("http://localhost.example/#id_token=" + consent + "&state=" + leg.state));
        assertEquals(consent, flow.exchangeConsent(leg, callback));
        JwksVerifier.verify(IdentityToken.parse(consent, "TEST"), TestTokens.jwks(TestTokens.KEY_ID));

        // A token with another nonce fails with IOException, while a wrong state fails with
        // SignInException, so the two checks raise different types.
        String replayed = TestTokens.idToken("sub-1", "Alice", "another nonce");
        assertThrows(IOException.class, () -> flow.exchangeConsent(leg,
                "http://localhost/#id_token=" + replayed + "&state=" + leg.state));
        assertThrows(SignInException.class, () -> flow.exchangeConsent(leg,
                "http://localhost/#id_token=" + consent + "&state=other"));
    }

    @Test
    void aTokenWithAnUnknownKeyOrAChangedSignatureIsRefused() throws IOException {
        String token = TestTokens.idToken("sub-1", "Alice", "n");
        // The token's header names KEY_ID, so a key set offering only another key ID has no match.
        IOException unknownKey = assertThrows(IOException.class,
                () -> JwksVerifier.verify(IdentityToken.parse(token, "TEST"), TestTokens.jwks("other-key")));
        assertEquals("No Jagex signing key matches the token's key ID", unknownKey.getMessage());

        // Splicing in another token's claims keeps the header and signature, so the signature no
        // longer covers the payload and verification must fail.
        String[] parts = token.split("\\.");
        String otherClaims = TestTokens.idToken("sub-2", "Mallory", "n").split("\\.")[1];
        IdentityToken forged = IdentityToken.parse(parts[0] + "." + otherClaims + "." + parts[2], "TEST");
        assertThrows(IOException.class, () -> JwksVerifier.verify(forged, TestTokens.jwks(TestTokens.KEY_ID)));
        // A key set that is not JSON also fails as an IOException.
        assertThrows(IOException.class, () -> JwksVerifier.verify(forged, "<html>not keys</html>"));

        // Truncated JSON claims make parsing fail before any signature check.
        String brokenClaims = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> IdentityToken.parse(parts[0] + "." + brokenClaims + "." + parts[2], "TEST"));
    }
}
