/*
 * One saved Jagex account as the vault holds it. AccountService reads and sets the package
 * fields directly on its worker thread, and Gson writes them to the vault as they are.
 */
package app.browser;

import java.util.List;

/** A saved account: its subject and name, its game session and its last known characters. */
final class StoredAccount {
    final String subject;
    /** The identity token's nickname. */
    final String displayName;
    final String sessionId;
    /** Set when Jagex rejected the saved session. */
    boolean needsSignIn;
    long sessionCreatedAt;
    /** When the characters were last fetched, or 0 before the first fetch. */
    long charactersCheckedAt;
    private List<GameCharacter> characters = List.of();

    StoredAccount(String subject, String displayName, String sessionId) {
        this.subject = subject;
        this.displayName = displayName;
        this.sessionId = sessionId;
    }

    void setCharacters(List<GameCharacter> characters) {
        this.characters = List.copyOf(characters);
        charactersCheckedAt = System.currentTimeMillis();
    }

    List<GameCharacter> getCharacters() {
        return characters;
    }

    boolean isValid() {
        return isPresent(subject) && isPresent(displayName) && isPresent(sessionId) && characters != null;
    }

    /**
     * True while no new sign-in is needed and a character list is saved, so the saved list can be
     * shown without asking Jagex.
     */
    boolean isSessionValid() {
        return !needsSignIn && charactersCheckedAt > 0;
    }

    AddedAccount toAddedAccount() {
        return new AddedAccount(subject, displayName, needsSignIn);
    }

    private static boolean isPresent(String value) {
        return value != null && !value.isBlank();
    }
}
