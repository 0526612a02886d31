/*
 * Runs every account operation as a task on one daemon worker thread, so the accounts map and the
 * vaultLoaded flag are only read and written by that thread. Each public method wraps its work in
 * runAsync, which returns a CompletableFuture completed by the worker and tracked in
 * pendingOperations so close can cancel it. The vault is read lazily on first use and rewritten
 * whole after each change. Where an operation adds or removes an account, the in-memory map is
 * replaced only after the save returns. addAccount allows one browser sign-in at a time: it
 * exchanges the identity token for a game session, lists the characters and stores the decoded
 * account.
 */
package app.browser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Coordinates sign-in, character lists, the saved account vault and game launch on one worker thread. */
public final class AccountService implements AutoCloseable {
    private final AccountVault vault;
    private final SignInBrowser browser;
    private final GameSessionService apiClient;
    private final Launcher launcher;
    private final ProfileRepository proxyRegistry;
    private final ProfileRepository proxyStore;
    /**
     * Written by setProxy on the caller's thread and read on the worker when a sign-in starts;
     * volatile makes the latest write visible there.
     */
    private volatile ProxyEndpoint proxy;
    /**
     * Keyed by account subject. The insertion order is the order written to the vault and the
     * order of the summaries. It is touched only inside worker tasks.
     */
    private final Map<String, StoredAccount> accounts = new LinkedHashMap<>();
    /**
     * With a single thread, tasks run one at a time in submission order. Being a daemon, the
     * thread does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Reverie-accounts");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Futures not yet complete; each removes itself on completion, and close cancels whatever is
     * left.
     */
    private final Set<CompletableFuture<?>> pendingOperations = ConcurrentHashMap.newKeySet();
    /**
     * The running add-account future, kept so cancelSignIn can reach it.
     */
    private final AtomicReference<CompletableFuture<?>> activeSignIn = new AtomicReference<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Claimed by addAccount before scheduling and cleared when its future completes, whatever the
     * outcome.
     */
    private final AtomicBoolean signInActive = new AtomicBoolean();
    /**
     * A plain field, read and written only on the worker thread.
     */
    private boolean vaultLoaded;

    public AccountService(
            AccountStore store,
            ProfileRepository proxyRegistry,
            ProfileRepository proxyStore,
            SignInBrowser browser,
            GameSessionApi api,
            Launcher launcher
    ) {
        // The casts pick the constructor below, which takes any AccountVault and GameSessionService.
        this((AccountVault) store, proxyRegistry, proxyStore, browser, (GameSessionService) api, launcher);
    }

    AccountService(
            AccountVault vault,
            ProfileRepository proxyRegistry,
            ProfileRepository proxyStore,
            SignInBrowser browser,
            GameSessionService apiClient,
            Launcher launcher
    ) {
        this.vault = vault;
        this.proxyRegistry = proxyRegistry;
        this.proxyStore = proxyStore;
        this.browser = browser;
        this.apiClient = apiClient;
        this.launcher = launcher;
    }

    public CompletableFuture<AddedAccount> addAccount() {
        AuthLog.log("Add-account flow requested");
        // compareAndSet checks and claims the flag in one step, so two callers cannot both start a
        // sign-in. The loser gets an already failed future with a non-retryable error instead of
        // waiting.
        if (!signInActive.compareAndSet(false, true)) {
            AuthLog.log("Add-account flow rejected because another sign-in is active");
            return CompletableFuture.failedFuture(new SignInException("A browser sign-in is already running", false));
        }
        CompletableFuture<AddedAccount> future = runAsync(() -> {
            AuthLog.log("Add-account worker started");
            ensureVaultLoaded();
            AuthLog.log("Existing account vault loaded");
            // The proxy is read once so the session exchange, the character list and the proxy
            // assignment all use the same endpoint, even if setProxy runs during the flow.
            ProxyEndpoint pendingProxy = proxy;
            AuthLog.log("Launching browser sign-in");
            // This blocks the worker until the browser yields a token. Cancelling the future
            // interrupts the worker through runAsync, and cancelSignIn also calls browser.cancel.
            String idToken = browser.awaitIdentityToken();
            AuthLog.log("Identity token received; starting game-session exchange");
            String sessionId = apiClient.createSession(idToken, pendingProxy);
            AuthLog.log("Game session received; decoding account identity");
            StoredAccount account = decodeAccount(idToken, sessionId);
            AuthLog.log("Account identity decoded; requesting character list");
            List<GameCharacter> characters = apiClient.listCharacters(sessionId, pendingProxy);
            AuthLog.log("Character list received; count=" + characters.size());
            account.setCharacters(characters);
            account.sessionCreatedAt = System.currentTimeMillis();
            // Checked after the network calls and before saving, so a cancel or close that arrives
            // during them does not persist the account; runAsync turns the CancellationException
            // into a cancelled future.
            if (Thread.currentThread().isInterrupted() || closed.get()) {
                AuthLog.log("Add-account flow canceled before save");
                throw new CancellationException("Sign-in canceled");
            }
            // put by subject overwrites an existing entry for the same subject, keeping that
            // entry's original position. The copy is saved first and the live map is swapped only
            // after saveAccounts returns, so a failed save leaves the map matching the old vault.
            Map<String, StoredAccount> updated = new LinkedHashMap<>(accounts);
            updated.put(account.subject, account);
            AuthLog.log("Saving encrypted account vault");
            vault.saveAccounts(new ArrayList<>(updated.values()));
            AuthLog.log("Encrypted account vault saved");
            accounts.clear();
            accounts.putAll(updated);
            // A failed proxy assignment is only logged; the account stays saved and the future
            // still succeeds.
            if (pendingProxy != null) {
                try {
                    proxyStore.setProxy(account.subject, pendingProxy);
                    AuthLog.log("Account launches through " + pendingProxy.hostPort());
                } catch (IOException e) {
                    AuthLog.logFailure("Assigning the sign-in proxy", e);
                }
            }
            AuthLog.log("Add-account flow completed");
            return account.toAddedAccount();
        });
        // Published after scheduling so cancelSignIn can cancel this flow.
        activeSignIn.set(future);
        // Runs on success, failure and cancellation alike. The loop unwraps nested
        // CompletionExceptions so the log names the root cause. activeSignIn is cleared only if it
        // still holds this future, and signInActive is released last so a new sign-in can start.
        future.whenComplete((ignored, failure) -> {
            if (failure != null) {
                Throwable error = failure;
                while (error instanceof CompletionException && error.getCause() != null) {
                    error = error.getCause();
                }
                AuthLog.logFailure("Add-account flow", error);
            }
            activeSignIn.compareAndSet(future, null);
            signInActive.set(false);
        });
        return future;
    }

    /** Sets the proxy used by later sign-ins and hands it to the browser. */
    public void setProxy(ProxyEndpoint proxy) {
        this.proxy = proxy;
        browser.useProxy(proxy);
    }

    /**
     * The browser is cancelled whether or not a sign-in future exists. Cancelling the future with
     * true makes runAsync interrupt the worker running it.
     */
    public void cancelSignIn() {
        AuthLog.log("Cancel-sign-in requested");
        CompletableFuture<?> future = activeSignIn.get();
        if (future != null) future.cancel(true);
        browser.cancel();
    }

    /**
     * Accounts whose saved session still counts as valid are reported without a request;
     * refreshCharacters below asks the server for every account.
     */
    public CompletableFuture<List<AccountSummary>> loadSavedCharacters() {
        return runAsync(() -> loadCharacters(false));
    }

    public CompletableFuture<List<AccountSummary>> refreshCharacters() {
        return runAsync(() -> loadCharacters(true));
    }

    /**
     * Builds one summary per saved account, in map order; a failure on one account becomes that
     * account's error message instead of failing the whole list. InterruptedException propagates,
     * and runAsync turns it into a cancelled future.
     */
    private List<AccountSummary> loadCharacters(boolean force) throws IOException, InterruptedException {
        AuthLog.log(force ? "Refreshing characters for all saved accounts" : "Loading saved characters for all saved accounts");
        ensureVaultLoaded();
        List<AccountSummary> result = new ArrayList<>();
        boolean changed = false;
        for (StoredAccount account : accounts.values()) {
            // Accounts for which isSessionValid returns true keep their stored characters and are
            // not counted as changed.
            if (!force && account.isSessionValid()) {
                result.add(toSummary(account, null));
                continue;
            }
            // Set before the request so the vault is saved even when it fails, which persists any
            // needsSignIn flag requestCharacters set.
            changed = true;
            try {
                requestCharacters(account);
                result.add(toSummary(account, null));
            } catch (SignInException e) {
                result.add(toSummary(account, e.getMessage()));
            } catch (IOException e) {
                result.add(toSummary(account, "Could not reach Jagex (" + e.getClass().getSimpleName()
                        + "). Refresh to try again."));
            }
        }
        // One save per call, however many accounts changed; none when every account was served
        // from storage.
        if (changed) saveVault();
        AuthLog.log("All account characters ready; accounts=" + result.size());
        return List.copyOf(result);
    }

    /**
     * A null error means the characters loaded without failure.
     */
    private static AccountSummary toSummary(StoredAccount account, String error) {
        return new AccountSummary(account.toAddedAccount(), account.getCharacters(), error,
                account.charactersCheckedAt);
    }

    /**
     * browser.createCharacter blocks the worker until it returns; the characters are then fetched
     * again and the vault saved, so the new character appears in the result.
     */
    public CompletableFuture<List<GameCharacter>> createCharacter(String accountId) {
        return runAsync(() -> {
            AuthLog.log("Create-character flow requested");
            StoredAccount account = requireAccount(accountId);
            browser.createCharacter(account.subject);
            AuthLog.log("Character-management browser closed; refreshing characters");
            List<GameCharacter> characters = requestCharacters(account);
            saveVault();
            return characters;
        });
    }

    /**
     * Uses the account's stored session and the proxy proxyStore holds for its subject, and
     * updates the account in place, so the caller must save the vault afterwards. On success
     * needsSignIn is cleared. A retryable rejection sets needsSignIn and logs the session age in
     * whole hours, truncated: a session created 90 minutes ago logs 1 hour. A creation time of 0
     * or less counts as unrecorded. Non-retryable failures are rethrown without touching the flag.
     */
    private List<GameCharacter> requestCharacters(StoredAccount account)
            throws IOException, InterruptedException {
        try {
            AuthLog.log("Requesting characters with saved game session");
            List<GameCharacter> characters = apiClient.listCharacters(account.sessionId, proxyStore.getProxy(account.subject));
            account.needsSignIn = false;
            account.setCharacters(characters);
            AuthLog.log("Saved game session accepted");
            return characters;
        } catch (SignInException e) {
            if (e.getRetryable()) {
                account.needsSignIn = true;
                long created = account.sessionCreatedAt;
                AuthLog.log(created > 0
                        ? "Saved game session rejected after "
                        + Duration.ofMillis(System.currentTimeMillis() - created).toHours() + " hours"
                        : "Saved game session rejected; its age was not recorded");
            }
            AuthLog.logFailure("Saved-session character request", e);
            throw e;
        }
    }

    /**
     * The character is looked up in the stored list first. Only if it is missing is the list
     * fetched once more and saved; if it is still missing, a non-retryable error is raised. The
     * task returns the launcher's own future, and thenCompose flattens it, so the returned future
     * completes only when the launcher's future does.
     */
    public CompletableFuture<Void> launchClient(
            String accountId, String characterId, ClientLaunchOptions options
    ) {
        return runAsync(() -> {
            AuthLog.log("Client launch requested; " + options);
            StoredAccount account = requireAccount(accountId);
            GameCharacter character = findCharacter(account.getCharacters(), characterId);
            if (character == null) {
                List<GameCharacter> refreshed = requestCharacters(account);
                saveVault();
                character = findCharacter(refreshed, characterId);
            }
            if (character == null) {
                throw new SignInException("This character is no longer available. Refresh the list", false);
            }
            GameCharacter selected = character;
            AuthLog.log("Submitting selected account to client launcher");
            return launcher.launch(accountId, account.sessionId, selected, options)
                    .thenRun(() -> AuthLog.log("Game client process launched"));
        }).thenCompose(future -> future);
    }

    /**
     * A linear search on getAccountId; returns null when nothing matches.
     */
    private static GameCharacter findCharacter(List<GameCharacter> characters, String characterId) {
        for (GameCharacter character : characters) {
            if (character.getAccountId().equals(characterId)) return character;
        }
        return null;
    }

    /**
     * Writes the whole current map in its insertion order.
     */
    private void saveVault() throws IOException {
        vault.saveAccounts(new ArrayList<>(accounts.values()));
    }

    /**
     * requireAccount fails for an unknown id before anything is written. The vault is saved
     * without the account first, then its proxy is removed and the browser forgets the
     * subject's saved session; the live map is swapped only after all three return.
     */
    public CompletableFuture<Void> removeAccount(String accountId) {
        return runAsync(() -> {
            requireAccount(accountId);
            Map<String, StoredAccount> updated = new LinkedHashMap<>(accounts);
            updated.remove(accountId);
            vault.saveAccounts(new ArrayList<>(updated.values()));
            proxyRegistry.removeProfile(accountId);
            browser.forgetAccount(accountId);
            accounts.clear();
            accounts.putAll(updated);
            return null;
        });
    }

    /**
     * Loads the vault if needed. An unknown id gives a non-retryable SignInException whose message
     * is shown to the user.
     */
    private StoredAccount requireAccount(String accountId) throws IOException {
        ensureVaultLoaded();
        StoredAccount account = accounts.get(accountId);
        if (account == null) throw new SignInException("The selected account is no longer saved", false);
        return account;
    }

    /**
     * Reads the vault only once per service.
     */
    private void ensureVaultLoaded() throws IOException {
        if (vaultLoaded) {
            AuthLog.log("Account vault already loaded in memory");
            return;
        }
        AuthLog.log("Reading encrypted account vault");
        List<StoredAccount> loaded = vault.loadAccounts();
        Map<String, StoredAccount> byId = new LinkedHashMap<>();
        for (StoredAccount account : loaded) {
            // A null entry, an invalid entry or a repeated subject rejects the whole file. A
            // repeat is caught because put returns the earlier entry. Since nothing reaches
            // accounts until every entry has passed, a rejected file leaves the map empty and
            // vaultLoaded false, so the next call reads the vault again.
            if (account == null || !account.isValid() || byId.put(account.subject, account) != null) {
                throw new IOException("Saved accounts file contains invalid or duplicate accounts");
            }
        }
        accounts.putAll(byId);
        vaultLoaded = true;
        AuthLog.log("Encrypted account vault loaded; count=" + accounts.size());
    }

    /**
     * Takes the subject and nickname claims from the token's middle segment and pairs them with
     * the session id.
     */
    static StoredAccount decodeAccount(String idToken, String sessionId) throws SignInException {
        try {
            AuthLog.log("Decoding non-secret account labels from identity token");
            // The limit of -1 keeps trailing empty parts, so "a.b." splits into three segments and
            // passes the count check, while "a.b" gives two and fails.
            String[] segments = idToken.split("\\.", -1);
            if (segments.length != 3 || idToken.length() > 131_072) throw new IllegalArgumentException();
            String payloadJson = new String(
                    Base64.getUrlDecoder().decode(segments[1]), StandardCharsets.UTF_8);
            JsonObject payload = JsonParser.parseString(payloadJson).getAsJsonObject();
            StoredAccount account = new StoredAccount(
                    payload.get("sub").getAsString(), payload.get("nickname").getAsString(), sessionId);
            if (!account.isValid()) throw new IllegalArgumentException();
            AuthLog.log("Identity-token claims validated");
            return account;
        } catch (RuntimeException e) {
            AuthLog.logFailure("Identity-token claim decoding", e);
            throw new SignInException("Jagex sign-in returned incomplete account details", false);
        }
    }

    /**
     * After close, it returns a future already failed with CancellationException, and no task is
     * submitted.
     */
    private <T> CompletableFuture<T> runAsync(Task<T> task) {
        if (closed.get()) return CompletableFuture.failedFuture(new CancellationException("Accounts closed"));
        CompletableFuture<T> future = new CompletableFuture<>();
        pendingOperations.add(future);
        // Filled only after submit returns; until then a cancel finds null here and relies on the
        // isDone check inside the task and the check after submit.
        AtomicReference<Future<?>> worker = new AtomicReference<>();
        // When the caller cancels, cancel(true) on the executor's Future interrupts the worker if
        // the task is already running.
        future.whenComplete((ignored, error) -> {
            pendingOperations.remove(future);
            Future<?> current = worker.get();
            if (future.isCancelled() && current != null) current.cancel(true);
        });
        try {
            Future<?> scheduled = executor.submit(() -> {
                // Skips a task that was cancelled while it waited in the queue.
                if (future.isDone()) return;
                try {
                    future.complete(task.run());
                } catch (CancellationException ignored) {
                    future.cancel(false);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    future.cancel(false);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            });
            worker.set(scheduled);
            // Covers a close or cancel that happened while the task was being submitted.
            if (closed.get() || future.isCancelled()) {
                future.cancel(true);
                scheduled.cancel(true);
            }
        } catch (RuntimeException rejected) {
            future.completeExceptionally(new CancellationException("Accounts closed"));
        }
        return future;
    }

    @Override
    public void close() {
        // compareAndSet means only the first call does anything. Each cancelled future interrupts
        // its worker through runAsync, and shutdownNow then interrupts whatever still runs and
        // rejects later submissions.
        if (!closed.compareAndSet(false, true)) return;
        cancelSignIn();
        AuthLog.log("Closing account service");
        pendingOperations.forEach(future -> future.cancel(true));
        browser.close();
        executor.shutdownNow();
    }

    /**
     * The launch runs outside the worker; launchClient waits on the returned future.
     */
    public interface Launcher {
        CompletableFuture<Void> launch(
                String accountId, String sessionId, GameCharacter character,
                ClientLaunchOptions options
        );
    }

    /**
     * Like Callable, but package-private and used only for worker tasks.
     */
    interface Task<T> {
        T run() throws Exception;
    }
}
