/*
 * Tests AccountService against a MockWebServer standing in for the game-session API, a TestBrowser
 * that hands over a signed identity token, and a launcher lambda that records each launch instead
 * of starting a client. The dispatcher and the tests share mutable state: rejectWith forces every
 * response to one error status, characters is the list the server returns, and accountRequests
 * counts requests other than session creation. The stores live in a JUnit temporary directory, so
 * each test starts with no saved accounts. Every future is awaited with a timeout, so a hung call
 * fails the test rather than blocking it.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AccountServiceTest {
    @TempDir
    Path settings;

    private final MockWebServer jagex = new MockWebServer();
    /**
     * A mutable list, so a test can add a character partway through and the dispatcher returns the
     * longer list on its next request.
     */
    private final List<GameCharacter> characters = new ArrayList<>(List.of(new GameCharacter("123", "Zezima")));
    private final List<String> launches = new ArrayList<>();
    private final TestBrowser browser = new TestBrowser();
    /**
     * Volatile because the dispatcher runs on the mock server's threads while the test thread sets
     * this value and reads the counter below.
     */
    private volatile int rejectWith;
    private volatile int accountRequests;

    AccountServiceTest() {
        jagex.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A non-zero status overrides every path, session creation included, and the
                // counter below is not touched.
                if (rejectWith != 0) {
                    return new MockResponse().setResponseCode(rejectWith).setBody("{}");
                }
                // Session creation always yields session-1, which the character list then requires
                // as its bearer token.
                if (request.getPath().endsWith("/sessions")) {
                    return new MockResponse().setBody("{\"sessionId\":\"session-1\"}");
                }
                // Counted before the token check, so a request that gets a 401 still adds one.
                accountRequests++;
                if (!"Bearer session-1".equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                JsonArray list = new JsonArray();
                for (GameCharacter character : characters) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("accountId", character.getAccountId());
                    entry.addProperty("displayName", character.getDisplayName());
                    list.add(entry);
                }
                return new MockResponse().setBody(list.toString());
            }
        });
    }

    @AfterEach
    void stop() throws IOException {
        jagex.shutdown();
    }

    private GameSessionApi api() {
        // Session creation lands on /game-session/v1/sessions, which matches the endsWith check in
        // the dispatcher.
        return new GameSessionApi(new OkHttpClient(), jagex.url("/game-session/v1").toString());
    }

    private AccountService service(ProfileRepository profiles) {
        // The same repository fills both profile parameters, and the launcher records "accountId
        // sessionId characterId" and completes at once, so a launch is checked by reading that
        // list.
        return new AccountService(new AccountStore(settings), profiles, profiles, browser, api(),
                (accountId, sessionId, character, options) -> {
                    launches.add(accountId + " " + sessionId + " " + character.getAccountId());
                    return CompletableFuture.completedFuture(null);
                });
    }

    @Test
    void anAccountIsAddedThroughItsProxyListedRefreshedLaunchedAndForgotten() throws Exception {
        ProfileRepository profiles = new ProfileRepository(settings);
        try (Microsocks upstream = new Microsocks(null, null); AccountService accounts = service(profiles)) {
            // The proxy is imported into the repository before setProxy, and setProxy has to pass
            // it on to the browser.
            profiles.importProxies(upstream.endpoint.toFullString());
            accounts.setProxy(upstream.endpoint);
            assertEquals(upstream.endpoint, browser.proxy);

            // The TestBrowser token gives subject sub-1, so the proxy in use when the account is
            // added is then found under sub-1.
            AddedAccount added = accounts.addAccount().get(10, TimeUnit.SECONDS);
            assertEquals("Alice", added.toString());
            assertEquals(upstream.endpoint, profiles.getProxy("sub-1"));

            int requests = accountRequests;
            // The request count is unchanged, because the characters saved when the account was
            // added are shown without asking the server.
            AccountSummary saved = accounts.loadSavedCharacters().get(10, TimeUnit.SECONDS).get(0);
            assertEquals(requests, accountRequests);
            assertEquals("Zezima", saved.getCharacters().get(0).toString());
            assertTrue(saved.getCharactersCheckedAt() > 0);

            // A second character with a null display name is served next, so the refresh returns
            // two entries.
            characters.add(new GameCharacter("456", null));
            assertEquals(2, accounts.refreshCharacters().get(10, TimeUnit.SECONDS).get(0).getCharacters().size());
            accounts.launchClient("sub-1", "456", ClientLaunchOptions.DEFAULT).get(10, TimeUnit.SECONDS);
            assertEquals(List.of("sub-1 session-1 456"), launches);
            // Character 999 is not in the saved list, so the launch fails with a message asking
            // for a refresh and the launcher lambda is not called.
            ExecutionException gone = assertThrows(ExecutionException.class,
                    () -> accounts.launchClient("sub-1", "999", ClientLaunchOptions.DEFAULT).get(10, TimeUnit.SECONDS));
            assertEquals("This character is no longer available. Refresh the list", gone.getCause().getMessage());

            // Removing the account empties the store, drops its proxy mapping and asks the browser
            // to forget sub-1.
            accounts.removeAccount("sub-1").get(10, TimeUnit.SECONDS);
            assertEquals(List.of(), new AccountStore(settings).loadAccounts());
            assertNull(profiles.getProxy("sub-1"));
            assertEquals(List.of("sub-1"), browser.forgotten);
        }
    }

    @Test
    void aRejectedSessionMarksTheAccountForSignInAgain() throws Exception {
        try (AccountService accounts = service(new ProfileRepository(settings))) {
            accounts.addAccount().get(10, TimeUnit.SECONDS);
            // From here every request gets a 401, so the refresh reports the rejection and the
            // entry gains the sign-in suffix.
            rejectWith = 401;
            AccountSummary summary = accounts.refreshCharacters().get(10, TimeUnit.SECONDS).get(0);
            assertEquals("Jagex rejected the game session. Sign in again", summary.getErrorMessage());
            assertEquals("Alice (sign in again)", summary.getEntry().toString());
        }
        // Reset before the second service opens the same settings directory, so its request
        // succeeds.
        rejectWith = 0;
        try (AccountService accounts = service(new ProfileRepository(settings))) {
            int requests = accountRequests;
            AccountSummary summary = accounts.loadSavedCharacters().get(10, TimeUnit.SECONDS).get(0);
            // Exactly one request is made, because the saved account is marked for sign-in and so
            // its saved list is not shown as is; after that request succeeds the suffix is gone.
            assertEquals(requests + 1, accountRequests);
            assertEquals("Alice", summary.getEntry().toString());
        }
    }

    @Test
    void createCharacterReopensTheBrowserThenListsTheNewCharacter() throws Exception {
        // Runs while the browser is asked to create a character, standing in for the new character
        // appearing on the server.
        browser.onCreate = () -> characters.add(new GameCharacter("789", null));
        try (AccountService accounts = service(new ProfileRepository(settings))) {
            accounts.addAccount().get(10, TimeUnit.SECONDS);
            List<GameCharacter> listed = accounts.createCharacter("sub-1").get(10, TimeUnit.SECONDS);
            assertEquals(List.of("sub-1"), browser.created);
            // The new character comes after 123, so it is at index 1 of the refreshed list.
            assertEquals("789", listed.get(1).getAccountId());
            assertEquals(2, new AccountStore(settings).loadAccounts().get(0).getCharacters().size());
        }
    }

    @Test
    void onlyOneSignInRunsAndACancelledOneSavesNothing() throws Exception {
        // A latch that is never counted down keeps the first sign-in waiting in
        // awaitIdentityToken.
        browser.hold = new CountDownLatch(1);
        try (AccountService accounts = service(new ProfileRepository(settings))) {
            CompletableFuture<AddedAccount> first = accounts.addAccount();
            // A second sign-in while the first is still waiting fails at once with
            // SignInException.
            ExecutionException second = assertThrows(ExecutionException.class, () -> accounts.addAccount().get());
            assertInstanceOf(SignInException.class, second.getCause());

            accounts.cancelSignIn();
            assertTrue(first.isCancelled());
            // The cancelled sign-in never reached the point of saving, so the store is still
            // empty.
            assertEquals(List.of(), new AccountStore(settings).loadAccounts());
            // With hold cleared, the next sign-in gets its token at once and completes.
            browser.hold = null;
            assertEquals("Alice", accounts.addAccount().get(10, TimeUnit.SECONDS).toString());
        }
    }

    /**
     * Columns are status, body, whether the error is retryable and the expected message; only the
     * 401 row is retryable, and a non-numeric account id such as 12a counts as an invalid list.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "401|[{\"accountId\":\"1\"}]|true|Jagex rejected the game session. Sign in again",
            "429|[]|false|Jagex is limiting requests. Please try again later",
            "500|[]|false|Jagex could not complete the request (HTTP 500)",
            "200|not json|false|Jagex returned an unreadable response",
            "200|[{\"accountId\":\"12a\"}]|false|Jagex returned an invalid character list",
    })
    void characterListFailuresBecomeSignInMessages(int status, String body, boolean retryable, String message) {
        // Replaces the shared dispatcher, so every request in this test gets the same status and
        // body.
        jagex.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(status).setBody(body);
            }
        });
        SignInException error = assertThrows(SignInException.class, () -> api().listCharacters("session-1", null));
        assertEquals(message, error.getMessage());
        assertEquals(retryable, error.getRetryable());
    }

    @Test
    void aTokenThatFailsItsChecksIsNeverSent() {
        // Swaps the segment between the first two dots of a valid token; the test names the result
        // noClaims.
        String noClaims = TestTokens.idToken("sub-1", "Alice", "n").replaceFirst("\\.[^.]*\\.", ".e30.");
        assertThrows(IOException.class, () -> api().createSession(noClaims, null));
        // No request reached the server, so the token was refused before anything was sent.
        assertEquals(0, jagex.getRequestCount());
    }

    /** A sign-in browser that hands over a signed token at once, or once released. */
    private static final class TestBrowser implements SignInBrowser {
        final List<String> created = new ArrayList<>();
        final List<String> forgotten = new ArrayList<>();
        /**
         * When null the token is returned at once; it is read on the sign-in thread, hence
         * volatile.
         */
        volatile CountDownLatch hold;
        volatile ProxyEndpoint proxy;
        Runnable onCreate = () -> { };

        @Override
        public String awaitIdentityToken() throws InterruptedException {
            // Read once into a local, so clearing the field between the null check and the await
            // has no effect on this call.
            CountDownLatch latch = hold;
            if (latch != null) {
                latch.await();
            }
            // Every sign-in yields the same subject and nickname, so repeated sign-ins in one test
            // always produce account sub-1.
            return TestTokens.idToken("sub-1", "Alice", "nonce");
        }

        @Override
        public void createCharacter(String subject) {
            created.add(subject);
            onCreate.run();
        }

        @Override
        public void useProxy(ProxyEndpoint proxy) {
            this.proxy = proxy;
        }

        @Override
        public void forgetAccount(String subject) {
            forgotten.add(subject);
        }

        /**
         * Does nothing, so a call that is waiting on hold is not released by it.
         */
        @Override
        public void cancel() {
        }
    }
}
