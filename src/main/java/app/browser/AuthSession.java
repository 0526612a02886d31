/*
 * The Reverie server session AuthClient signs in with: the bearer token and the user the server
 * reports for it. SessionStore saves it encrypted through Gson.
 */
package app.browser;

/** A signed-in Reverie server session. */
public final class AuthSession {
    private final String accessToken;
    private final String userId;
    private final String email;
    private final String name;

    AuthSession(String accessToken, String userId, String email, String name) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.email = email;
        this.name = name;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** A blank token counts as none. */
    public boolean hasAccessToken() {
        return accessToken != null && !accessToken.isBlank();
    }
}
