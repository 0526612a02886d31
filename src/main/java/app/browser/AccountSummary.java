/*
 * An immutable snapshot of one saved account for display: its entry, its characters, an error
 * message, and the time its characters were checked. AccountService builds one per account,
 * passing a null error message when the characters loaded without failure.
 */
package app.browser;

import java.util.List;

public final class AccountSummary {
    private final AddedAccount entry;
    private final List<GameCharacter> characters;
    private final String errorMessage;
    private final long charactersCheckedAt;

    AccountSummary(AddedAccount entry, List<GameCharacter> characters, String errorMessage, long charactersCheckedAt) {
        this.entry = entry;
        // List.copyOf gives an unmodifiable copy, so later changes to the stored account do not
        // show here; it throws NullPointerException on a null list or element.
        this.characters = List.copyOf(characters);
        this.errorMessage = errorMessage;
        this.charactersCheckedAt = charactersCheckedAt;
    }

    public AddedAccount getEntry() {
        return entry;
    }

    public List<GameCharacter> getCharacters() {
        return characters;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** When the account's characters were last checked. */
    public long getCharactersCheckedAt() {
        return charactersCheckedAt;
    }
}
