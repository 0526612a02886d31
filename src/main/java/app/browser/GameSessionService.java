/*
 * Declares the two calls of the sign-in exchange, implemented over HTTP by GameSessionApi: the id
 * returned by createSession is what listCharacters takes.
 */
package app.browser;

import java.io.IOException;
import java.util.List;

/** The HTTP boundary between Reverie and Jagex's game-session endpoints. */
interface GameSessionService
{
	/** Exchanges an identity token for a game session id. */
	String createSession(String oAuthIdToken, ProxyEndpoint proxy)
			throws IOException, InterruptedException;

	/**
	 * Lists the characters available to the given session id.
	 */
	List<GameCharacter> listCharacters(String sessionId, ProxyEndpoint proxy)
			throws IOException, InterruptedException;
}
