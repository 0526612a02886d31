/*
 * An immutable value handed to the interface. toString is its display text, so an account needing
 * sign-in shows as "Player (sign in again)".
 */
package app.browser;

/** An account's subject and display name, with whether it must sign in again. */
public final class AddedAccount {
    private final String subject;
    private final String displayName;
    private final boolean needsSignIn;

    AddedAccount(String subject, String displayName, boolean needsSignIn) {
        this.subject = subject;
        this.displayName = displayName;
        this.needsSignIn = needsSignIn;
    }

    @Override public String toString() {
        return displayName + (needsSignIn ? " (sign in again)" : "");
    }

    public String getSubject() {
        return subject;
    }
}
