/*
 * Blocking browser operations that AccountService calls on its worker thread. useProxy and
 * forgetAccount do nothing unless an implementation overrides them, and close just calls cancel.
 */
package app.browser;

import java.io.IOException;

/** The browser used for Jagex sign-in and character management. */
interface SignInBrowser extends AutoCloseable {
    String awaitIdentityToken() throws IOException, InterruptedException;

    void createCharacter(String subject) throws IOException, InterruptedException;

    default void useProxy(ProxyEndpoint proxy) {
    }

    default void forgetAccount(String subject) throws IOException {
    }

    void cancel();

    @Override default void close() {
        cancel();
    }
}
