/*
 * Being an IOException, it passes through every IO-throwing path. A retryable failure makes
 * AccountService mark the saved session as needing a new sign-in.
 */
package app.browser;

import java.io.IOException;

/** An account failure whose message is shown to the user. */
public final class SignInException extends IOException {
    private final boolean retryable;

    public SignInException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public boolean getRetryable() {
        return retryable;
    }
}
