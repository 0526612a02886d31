/*
 * The two OAuth legs of a Jagex sign-in, made through the given HTTP client. The auth leg signs
 * the launcher's client in with an authorization code and PKCE (S256): its callback carries the
 * code and state, and exchange trades the code for the first identity token at the token
 * endpoint. The consent leg then asks the consent client for an identity token, with a random
 * nonce and state and the first token as hint; its callback carries the token in the fragment.
 * Every leg has its own random state, and a callback whose state differs is refused.
 */
package app.browser;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Builds the Jagex authorize URLs and exchanges their callbacks for identity tokens. */
final class OAuthFlow {
    private static final String AUTHORIZE_URL = "https://account.jagex.com/oauth2/auth";
    private static final String TOKEN_URL = "https://account.jagex.com/oauth2/token";
    /** The launcher's client ID. */
    private static final String LAUNCHER_CLIENT_ID = "<launcher-client-id>";
    private static final String LAUNCHER_REDIRECT = "https://secure.runescape.com/m=weblogin/launcher-redirect";
    private static final String CONSENT_REDIRECT = "http://localhost";
    private static final SecureRandom random = new SecureRandom();

    private final OkHttpClient http;

    OAuthFlow(OkHttpClient http) {
        this.http = http;
    }

    /** The launcher leg's authorize URL and what its callback is checked against. */
    static final class AuthLeg {
        final String url;
        final String state;
        final String codeVerifier;

        private AuthLeg(String url, String state, String codeVerifier) {
            this.url = url;
            this.state = state;
            this.codeVerifier = codeVerifier;
        }
    }

    /** The consent leg's authorize URL and what its callback is checked against. */
    static final class ConsentLeg {
        final String url;
        final String state;
        final String nonce;

        private ConsentLeg(String url, String state, String nonce) {
            this.url = url;
            this.state = state;
            this.nonce = nonce;
        }
    }

    /** A leg that asks for the login. */
    AuthLeg authLeg() {
        return authLeg(true);
    }

    /** askLogin asks for the login even when the browser holds a Jagex session. */
    AuthLeg authLeg(boolean askLogin) {
        String state = randomToken();
        String codeVerifier = randomToken();
        HttpUrl.Builder url = HttpUrl.get(AUTHORIZE_URL).newBuilder()
                .addQueryParameter("response_type", "code")
                .addQueryParameter("client_id", LAUNCHER_CLIENT_ID)
                .addQueryParameter("redirect_uri", LAUNCHER_REDIRECT)
                .addQueryParameter("scope", "openid offline gamesso.token.create user.profile.read")
                .addQueryParameter("code_challenge", base64Url(sha256(codeVerifier)))
                .addQueryParameter("code_challenge_method", "S256")
                .addQueryParameter("state", state);
        if (askLogin) {
            url.addQueryParameter("prompt", "login");
        }
        return new AuthLeg(url.build().toString(), state, codeVerifier);
    }

    static boolean isLauncherCallback(String url) {
        return isCallback(url, LAUNCHER_REDIRECT, "code");
    }

    /** Trades the callback's code for the launcher's identity token. */
    String exchange(AuthLeg leg, String callbackUrl) throws IOException {
        HttpUrl callback = parameters(callbackUrl);
        checkState(leg.state, callback);
        FormBody form = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("client_id", LAUNCHER_CLIENT_ID)
                .add("code", callback.queryParameter("code"))
                .add("code_verifier", leg.codeVerifier)
                .add("redirect_uri", LAUNCHER_REDIRECT)
                .build();
        try (Response response = http.newCall(new Request.Builder().url(TOKEN_URL).post(form).build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new SignInException("Jagex did not accept the sign-in (HTTP " + response.code()
                        + "). Please try again", false);
            }
            try {
                return JsonParser.parseString(body).getAsJsonObject().get("id_token").getAsString();
            } catch (RuntimeException unreadable) {
                throw new SignInException("Jagex returned an unreadable sign-in response", false);
            }
        }
    }

    /** The subject of an identity token: the Jagex account it was issued for. */
    static String accountOf(String token) throws IOException {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.", -1)[1]), StandardCharsets.UTF_8);
            String subject = JsonParser.parseString(payload).getAsJsonObject().get("sub").getAsString();
            if (subject.isBlank()) {
                throw new IllegalArgumentException();
            }
            return subject;
        } catch (RuntimeException incomplete) {
            throw new SignInException("Jagex sign-in returned incomplete account details", false);
        }
    }

    /** Asks the consent client for an identity token, with the launcher's token as hint. */
    ConsentLeg consentLeg(String idToken) {
        String state = randomToken();
        String nonce = randomToken();
        String url = HttpUrl.get(AUTHORIZE_URL).newBuilder()
                .addQueryParameter("response_type", "id_token code")
                .addQueryParameter("client_id", IdentityToken.AUDIENCE)
                .addQueryParameter("redirect_uri", CONSENT_REDIRECT)
                .addQueryParameter("scope", "openid offline")
                .addQueryParameter("prompt", "consent")
                .addQueryParameter("nonce", nonce)
                .addQueryParameter("state", state)
                .addQueryParameter("id_token_hint", idToken)
                .build().toString();
        return new ConsentLeg(url, state, nonce);
    }

    static boolean isConsentCallback(String url) {
        return isCallback(url, CONSENT_REDIRECT, "id_token");
    }

    /** The consent identity token from the callback, its claims and nonce checked. */
    String exchangeConsent(ConsentLeg leg, String callbackUrl) throws IOException {
        HttpUrl callback = parameters(callbackUrl);
        checkState(leg.state, callback);
        String idToken = callback.queryParameter("id_token");
        IdentityToken.parse(idToken, "CONSENT").verifyNonce(leg.nonce);
        return idToken;
    }

    /**
     * True when the URL is the redirect, whatever its trailing slash, and its parameters hold the
     * state and the named value.
     */
    private static boolean isCallback(String url, String redirect, String value) {
        HttpUrl callback = parameters(url);
        HttpUrl expected = HttpUrl.get(redirect);
        return callback != null && callback.scheme().equals(expected.scheme())
                && callback.host().equals(expected.host()) && callback.port() == expected.port()
                && callback.encodedPath().equals(expected.encodedPath())
                && callback.queryParameter("state") != null && callback.queryParameter(value) != null;
    }

    /** The callback with its fragment, where the consent leg's values come, read as its query. */
    private static HttpUrl parameters(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null || parsed.encodedFragment() == null) {
            return parsed;
        }
        return parsed.newBuilder().encodedQuery(parsed.encodedFragment()).fragment(null).build();
    }

    private static void checkState(String expected, HttpUrl callback) throws SignInException {
        if (!expected.equals(callback.queryParameter("state"))) {
            throw new SignInException("The Jagex sign-in answered another request. Please try again", false);
        }
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
