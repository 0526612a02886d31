/*
 * Immutable pair of an all-digit account id and an optional display name, built from each entry of
 * the accounts response.
 */
package app.browser;

import java.util.Objects;

/** One character in its account's `GET /accounts` response. */
public final class GameCharacter {
	/** The character's account id. */
	private final String accountId;

	/** The character's display name, may be null. */
	private final String displayName;

	public GameCharacter(String accountId, String displayName) {
		this.accountId = Objects.requireNonNull(accountId);
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		// Used as the display text, so a null or blank name shows as New character.
		return displayName == null || displayName.isBlank() ? "New character" : displayName;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getDisplayName() {
		return displayName;
	}
}
