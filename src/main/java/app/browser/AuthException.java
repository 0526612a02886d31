/*
 * Makes authentication failures IOExceptions, so they travel through the same checked I/O paths.
 */
package app.browser;

import java.io.IOException;

public class AuthException extends IOException {
    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
