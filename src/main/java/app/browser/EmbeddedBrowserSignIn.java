/*
 * Runs an in-process Chromium window that walks the user through an OAuth sign-in and returns the
 * resulting token, or in character mode confirms the saved account and opens character creation.
 * Each public entry call builds a SignInAttempt, claims it as the single active attempt, starts
 * the browser and then blocks on the attempt's result future. Browser callbacks on other threads
 * inspect each main-frame URL, exchange codes and complete that future. The shared CefApp is built
 * once, on first use, after Chromium is installed and a profile directory is locked. All browser
 * and HTTP traffic goes through one local SOCKS relay, and cookies are saved per account after
 * success and restored before each browser opens.
 */
package app.browser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.EnumProgress;

import okhttp3.OkHttpClient;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.network.CefCookie;
import org.cef.network.CefCookieManager;
import org.cef.network.CefRequest;

public final class EmbeddedBrowserSignIn implements SignInBrowser {

	private final Path launcherDir;
	private final Path jcefDir;
	private final IntSupplier debugPortSupplier;
	private final ProxyRelay proxyRelay;
	private final OkHttpClient httpClient;
	private final ChromiumInstaller installer;
	private final SessionStore sessionStore;
	/**
	 * Holds the one attempt in progress. Entry calls claim it with compareAndSet from null, so a
	 * second concurrent sign-in fails fast instead of sharing the browser.
	 */
	private final AtomicReference<SignInAttempt> activeAttempt = new AtomicReference<>();
	/**
	 * Set while ensureChromiumInstalled waits, so cancel can fail that wait from another thread;
	 * it is cleared only while it still holds the same future.
	 */
	private final AtomicReference<CompletableFuture<Void>> pendingInstall = new AtomicReference<>();
	/**
	 * Once true, both entry calls refuse to start and close does nothing more.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();

	/**
	 * Built lazily by the first startBrowser and reused by later attempts; close disposes it and
	 * sets it back to null.
	 */
	private CefApp cefApp;
	/**
	 * Acquired once, on the first app build, and kept until close; its directory becomes the
	 * browser's cache root.
	 */
	private ProfileLock profile;

	public EmbeddedBrowserSignIn(Path launcherDir, IntSupplier debugPortSupplier) {
		this.launcherDir = launcherDir;
		this.jcefDir = launcherDir.resolve("jcef");
		this.installer = new ChromiumInstaller(jcefDir);
		this.sessionStore = new SessionStore(launcherDir);
		this.debugPortSupplier = debugPortSupplier;
		// A relay that fails to start has no fallback, so construction fails with an unchecked
		// error rather than leaving the proxy field unset.
		try {
			this.proxyRelay = new ProxyRelay("Sign-in browser");
		} catch (IOException e) {
			throw new UncheckedIOException("Could not start the sign-in browser's proxy relay", e);
		}
		// Code exchanges made through OAuthFlow use this client, which goes through the same SOCKS
		// relay as the browser, so both follow whatever upstream useProxy sets.
		this.httpClient = new OkHttpClient.Builder()
			.proxy(new Proxy(Proxy.Type.SOCKS,
				new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyRelay.getPort())))
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.build();
	}

	@Override
	public void useProxy(ProxyEndpoint proxy) {
		// Only the relay's upstream changes; the browser and HTTP client keep pointing at the same
		// local relay port.
		proxyRelay.setProxy(proxy);
	}

	/**
	 * Starts the install without waiting. A failure here is only logged, because
	 * ensureChromiumInstalled calls ensureInstalled again when the browser is actually needed.
	 */
	public void installChromium() {
		installer.ensureInstalled().whenComplete((ignored, error) -> {
			if (error != null)
				AuthLog.log("Background Chromium install failed: " + error.getClass().getSimpleName());
		});
	}

	/**
	 * Blocks with no timeout until the browser completes the attempt's result, then saves the
	 * cookies under the account read from the exchanged token. The window is closed in every
	 * outcome. IO and runtime causes reach the caller unchanged, including the
	 * CancellationException raised by cancel or by closing the window.
	 */
	@Override
	public String awaitIdentityToken() throws IOException, InterruptedException {
		if (closed.get())
			throw new CancellationException("Accounts closed");
		AuthLog.log("Embedded CEF sign-in requested");
		OAuthFlow flow = new OAuthFlow(httpClient);
		// A plain sign-in always starts with needsLogin true and no expected account.
		SignInAttempt attempt = SignInAttempt.create(flow, flow.authLeg());
		if (!activeAttempt.compareAndSet(null, attempt))
			throw new IOException("A browser sign-in is already running");

		try {
			startBrowser(attempt);
			String identityToken;
			try {
				// exchangeCode set attempt.account before the consent leg began, so saveSession
				// files the cookies under that account; this runs only after a normal completion.
				identityToken = attempt.result.get();
				saveSession(attempt.account);
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				if (cause instanceof IOException)
					throw (IOException) cause;
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw new IOException("Embedded browser sign-in failed", cause);
			}
			return identityToken;
		} finally {
			// The slot is released only if this attempt still owns it, so a later attempt is never
			// cleared by mistake.
			activeAttempt.compareAndSet(attempt, null);
			closeBrowserWindow(attempt);
		}
	}

	/**
	 * Opens the browser for character creation on an existing account. Saved cookies for accountId
	 * are restored so the auth leg can finish without asking for the login; with none saved,
	 * authLeg(true) is used and needsLogin starts true. The wait is capped at 15 minutes, and the
	 * session is saved only once accountConfirmed is set.
	 */
	@Override
	public void createCharacter(String accountId) throws IOException, InterruptedException {
		if (closed.get())
			throw new CancellationException("Accounts closed");
		AuthLog.log("Character-management browser requested");
		OAuthFlow flow = new OAuthFlow(httpClient);
		List<CefCookie> savedCookies = sessionStore.loadSession(accountId);
		boolean savedSession = !savedCookies.isEmpty();
		AuthLog.log(savedSession
			? "Reusing the account's saved browser session"
			: "No saved browser session; asking for the login");
		SignInAttempt attempt = SignInAttempt.createForCharacter(
			flow, flow.authLeg(!savedSession), accountId, savedCookies);
		if (!activeAttempt.compareAndSet(null, attempt))
			throw new IOException("A browser sign-in is already running");

		try {
			startBrowser(attempt);
			try {
				// The string result is discarded. Closing the window after confirmation completes
				// it with "closed", and that counts as success.
				attempt.result.get(15, TimeUnit.MINUTES);
				if (attempt.accountConfirmed)
					saveSession(accountId);
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				if (cause instanceof IOException)
					throw (IOException) cause;
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw new IOException("Character management failed", cause);
			} catch (TimeoutException e) {
				// The timeout becomes a SignInException while the finally block still closes the
				// window and frees the slot.
				throw new SignInException("Character management timed out. Please try again", false);
			}
		} finally {
			activeAttempt.compareAndSet(attempt, null);
			closeBrowserWindow(attempt);
		}
	}

	/**
	 * Builds the shared CefApp on first use. Then, for every attempt, it creates a client, restores
	 * cookies and, on the Swing thread, wires handlers, creates the browser at the auth leg URL
	 * and shows a non-modal window. InterruptedException, SignInException and
	 * CancellationException pass through unchanged; any other failure is wrapped in an
	 * IOException.
	 */
	private void startBrowser(SignInAttempt attempt) throws IOException, InterruptedException {
		try {
			if (cefApp == null) {
				// Chromium must be on disk before the builder is pointed at jcefDir.
				ensureChromiumInstalled();
				AuthLog.log("Initializing embedded Chromium");
				CefAppBuilder builder = new CefAppBuilder();
				builder.setInstallDir(jcefDir.toFile());
				AtomicReference<EnumProgress> lastProgress = new AtomicReference<>();
				builder.setProgressHandler((state, percent) -> {
					// Logs only when the stage changes, not on every percent update.
					if (lastProgress.getAndSet(state) != state)
						AuthLog.log("Embedded Chromium setup: " + state);
				});
				builder.getCefSettings().windowless_rendering_enabled = false;
				// Kept across builds so the same locked directory is reused.
				if (profile == null)
					profile = ProfileLock.acquire(launcherDir);
				builder.getCefSettings().root_cache_path = profile.getDirectory().toString();
				AuthLog.log("Sign-in browser profile " + profile.getDirectory().getFileName());
				builder.getCefSettings().log_severity = CefSettings.LogSeverity.LOGSEVERITY_WARNING;
				builder.getCefSettings().log_file =
					launcherDir.resolve("logs").resolve("reverie-launcher-chromium.log")
						.toAbsolutePath().toString();
				// Route the browser through the local SOCKS relay and keep WebRTC from sending UDP around it.
				builder.addJcefArgs("--proxy-server=socks5://127.0.0.1:" + proxyRelay.getPort(),
					"--force-webrtc-ip-handling-policy=disable_non_proxied_udp");
				// The supplier is read once, at build time. Zero or a negative value leaves
				// DevTools off, and later values are ignored while this app lives.
				int debugPort = debugPortSupplier.getAsInt();
				if (debugPort > 0) {
					builder.getCefSettings().remote_debugging_port = debugPort;
					AuthLog.log("Sign-in browser DevTools port " + debugPort + " enabled");
				}
				cefApp = builder.build();
				AuthLog.log("Embedded Chromium libraries loaded");
			}

			attachClient(attempt);
			// Runs on every attempt, before the browser exists and once the client has started
			// Chromium, whose cookie store is there only from then on. restoreCookies clears the
			// store first, so an attempt with no saved list starts with no cookies.
			restoreCookies(attempt.savedCookies);
			// Handlers are attached before createBrowser, so they are in place when the first page
			// starts loading.
			SwingUtilities.invokeAndWait(() -> {
				attempt.client.addLifeSpanHandler(new LifeSpanLogger());
				attempt.client.addDisplayHandler(new AddressChangeHandler(attempt));
				attempt.client.addRequestHandler(new RequestHandler(attempt));
				attempt.client.addLoadHandler(new LoadHandler(attempt));
				attempt.browser = attempt.client.createBrowser(
					attempt.authLeg.url, false, false);
				JDialog dialog = new JDialog();
				attempt.dialog = dialog;
				dialog.setTitle(attempt.characterMode
					? "Create a Jagex Account character"
					: "Sign in to your Jagex Account");
				dialog.setModal(false);
				// The close box does not dispose the window. The listener completes the result
				// instead, and the waiting entry call then tears everything down through
				// closeBrowserWindow.
				dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent event) {
						// In character mode, once the account is confirmed, closing counts as
						// finishing; before that, closing cancels.
						if (attempt.accountConfirmed)
							attempt.result.complete("closed");
						else
							attempt.result.completeExceptionally(new CancellationException("Sign-in canceled"));
					}
				});
				dialog.setLayout(new BorderLayout());
				dialog.add(attempt.browser.getUIComponent(), BorderLayout.CENTER);
				dialog.setMinimumSize(new Dimension(900, 700));
				dialog.setSize(1100, 800);
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
				AuthLog.log("Embedded sign-in window opened");
			});
		} catch (InterruptedException | SignInException | CancellationException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Could not initialize the embedded sign-in browser", e);
		}
	}

	/**
	 * The client is created on the Swing thread, and creation is skipped if the app state already
	 * reports failed initialization. The state is read again afterwards, so a failure reported
	 * after createClient also ends the attempt with a SignInException.
	 */
	private void attachClient(SignInAttempt attempt) throws Exception {
		if (CefApp.getState() != CefApp.CefAppState.INITIALIZATION_FAILED)
			SwingUtilities.invokeAndWait(() -> attempt.client = cefApp.createClient());
		AuthLog.log("Embedded Chromium state: " + CefApp.getState());
		if (CefApp.getState() == CefApp.CefAppState.INITIALIZATION_FAILED)
			throw new SignInException("The sign-in browser could not start. Restart the launcher and try again", false);
	}

	/**
	 * Bridges the installer's future into a local one that cancel can fail through pendingInstall,
	 * then blocks until either finishes. If cancel fails it, get throws CancellationException
	 * straight out. Any other failure except a SignInException is logged by type and replaced with
	 * a generic download message.
	 */
	private void ensureChromiumInstalled() throws IOException, InterruptedException {
		CompletableFuture<Void> future = new CompletableFuture<>();
		installer.ensureInstalled().whenComplete((ignored, error) -> {
			if (error == null) future.complete(null);
			else                                future.completeExceptionally(error);
		});
		pendingInstall.set(future);

		AtomicReference<ProgressDialog> dialogRef = new AtomicReference<>();
		AtomicReference<Timer> timerRef = new AtomicReference<>();
		// The check happens here and again on the Swing thread, so an install that is already
		// finished, or that finishes before the dialog is built, shows no window.
		if (!future.isDone())
			SwingUtilities.invokeLater(() -> showDownloadProgress(future, dialogRef, timerRef));
		try {
			future.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof SignInException)
				throw (SignInException) cause;
			AuthLog.log("Chromium install failed: " + cause.getClass().getSimpleName());
			throw new SignInException("Could not download the sign-in browser. "
				+ "Check your internet connection and try again", false);
		} finally {
			pendingInstall.compareAndSet(future, null);
			// invokeLater runs tasks in order, so this cleanup always runs after
			// showDownloadProgress. Both references stay empty if the window was never shown.
			SwingUtilities.invokeLater(() -> {
				if (timerRef.get() != null) timerRef.get().stop();
				if (dialogRef.get() != null) dialogRef.get().dispose();
			});
		}
	}

	/**
	 * Runs on the Swing thread. Closing the window cancels the wait the same way cancel does. A
	 * 200 ms timer polls the installer: during extraction the bar goes indeterminate with -1;
	 * otherwise it shows the installer's percent, left out of the text when negative. For example,
	 * 42 gives "Downloading the sign-in browser... 42%".
	 */
	private void showDownloadProgress(CompletableFuture<Void> future,
									  AtomicReference<ProgressDialog> dialogRef,
									  AtomicReference<Timer> timerRef) {
		if (future.isDone()) return;
		ProgressDialog dialog = new ProgressDialog("Reverie", "Downloading the sign-in browser...");
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				future.completeExceptionally(new CancellationException("Sign-in canceled"));
			}
		});
		Timer timer = new Timer(200, event -> {
			if (installer.getStage() == ChromiumInstaller.InstallStage.EXTRACTING) {
				dialog.setMessage("Unpacking the sign-in browser...");
				dialog.setProgress(-1);
			} else {
				int percent = installer.getProgressPercent();
				dialog.setMessage("Downloading the sign-in browser..."
					+ (percent >= 0 ? " " + percent + "%" : ""));
				dialog.setProgress(percent);
			}
		});
		timer.start();
		dialogRef.set(dialog);
		timerRef.set(timer);
		dialog.setVisible(true);
	}

	/**
	 * Decides what a main-frame URL means for the attempt and returns true when the navigation
	 * should stop; onBeforeBrowse passes that back to cancel it. Once the result is done, every
	 * URL counts as handled. The launcher callback counts only before the consent leg, and
	 * callbackClaimed lets exactly one of the handlers that may see the same URL start the
	 * exchange. The consent callback counts only while no consent token is held.
	 */
	boolean handleCallbackUrl(SignInAttempt attempt, CefBrowser browser, String url, String source) {
		if (attempt.result.isDone())
			return true;
		if (attempt.consentLeg == null
			&& OAuthFlow.isLauncherCallback(url)
			&& attempt.callbackClaimed.compareAndSet(false, true)) {
			AuthLog.log("Launcher callback captured from CEF " + source);
			browser.stopLoad();
			// The code exchange does network work, so it runs off the CEF callback thread on the
			// common pool.
			CompletableFuture.runAsync(() -> exchangeCode(attempt, url));
			return true;
		}
		if (attempt.consentLeg != null
			&& attempt.consentToken == null
			&& OAuthFlow.isConsentCallback(url)) {
			AuthLog.log("Consent callback captured from CEF " + source);
			browser.stopLoad();
			try {
				// Once set, consentToken keeps a repeated consent callback out of this branch and lets
				// LoadHandler start key verification when the key page loads.
				attempt.consentToken = attempt.flow.exchangeConsent(attempt.consentLeg, url);
				AuthLog.log("Loading Jagex signing keys in the sign-in browser");
				browser.loadURL("https://account.jagex.com/.well-known/jwks.json");
			} catch (Throwable e) {
				attempt.result.completeExceptionally(e);
			}
			return true;
		}
		return false;
	}

	/**
	 * Called from onLoadEnd for the signing-key page. A non-200 status only logs and returns,
	 * leaving the attempt open for a later load of the same page. Otherwise the page text is read
	 * asynchronously and the consent token is parsed and checked against it. The attempt then
	 * completes with the token, or with the error.
	 */
	static void verifySigningKeys(SignInAttempt attempt, CefBrowser browser, int httpStatus) {
		if (httpStatus != 200) {
			AuthLog.log("Signing-key page returned HTTP " + httpStatus + "; waiting for it to load");
			return;
		}
		browser.getText(jwks -> {
			// The text arrives later on a callback, so by then the result may already be completed
			// or canceled.
			if (attempt.result.isDone())
				return;
			try {
				JwksVerifier.verify(IdentityToken.parse(attempt.consentToken, "JWKS_CHECK"), jwks);
				attempt.result.complete(attempt.consentToken);
			} catch (Throwable e) {
				attempt.result.completeExceptionally(e);
			}
		});
	}

	/**
	 * Runs on a pool thread with the captured callback URL. A plain sign-in records the account
	 * read from the token and opens the consent leg. Character mode compares that account with the
	 * expected one: the first mismatch on a saved session wipes cookies, starts a leg that asks
	 * for the login and reopens the callback claim. A later mismatch fails the attempt, and a
	 * match sets accountConfirmed and opens the game page.
	 */
	private void exchangeCode(SignInAttempt attempt, String callbackUrl) {
		try {
			AuthLog.log("Launcher callback captured; exchanging authorization code");
			String token = attempt.flow.exchange(attempt.authLeg, callbackUrl);
			String account = OAuthFlow.accountOf(token);
			attempt.account = account;
			if (attempt.characterMode) {
				// needsLogin turns true here, so the retry happens at most once. For example, if
				// account A is selected and the saved session yields B, the first pass retries
				// with a login; if that login still yields B, the check below throws.
				if (!attempt.expectedAccount.equals(account) && !attempt.needsLogin) {
					AuthLog.log("Saved browser session is for another account; asking for the login");
					attempt.needsLogin = true;
					attempt.authLeg = attempt.flow.authLeg(true);
					restoreCookies(List.of());
					// Reopened only after the new auth leg is set, so the next launcher callback
					// is exchanged against that leg.
					attempt.callbackClaimed.set(false);
					attempt.browser.loadURL(attempt.authLeg.url);
					return;
				}
				if (!attempt.expectedAccount.equals(account))
					throw new SignInException("You signed into a different Jagex account. "
						+ "Sign in with the selected account", false);
				AuthLog.log("Selected Jagex account confirmed; opening character creation");
				attempt.accountConfirmed = true;
				// The title change and the game-page load are queued together on the Swing thread
				// and run in that order.
				SwingUtilities.invokeLater(() -> {
					if (attempt.dialog != null)
						attempt.dialog.setTitle("Create a Jagex Account character");
					attempt.browser.loadURL("https://account.runescape.com/en-GB/game");
				});
				return;
			}
			attempt.consentLeg = attempt.flow.consentLeg(token);
			AuthLog.log("Opening consent OAuth leg");
			attempt.browser.loadURL(attempt.consentLeg.url);
		} catch (Throwable e) {
			attempt.result.completeExceptionally(e);
		}
	}

	/**
	 * Clears every cookie in the global store before setting the given ones, so an empty list
	 * simply wipes the store. Each cookie is set against a URL built from it: a leading dot is
	 * dropped from the domain, the scheme follows the secure flag and the path is appended. For
	 * example, a secure cookie with domain .a.b and path / is set under https scheme for a.b/.
	 */
	private static void restoreCookies(List<CefCookie> cookies) {
		CefCookieManager manager = CefCookieManager.getGlobalManager();
		if (manager == null)
			return;
		manager.deleteCookies("", "");
		for (CefCookie cookie : cookies) {
			String domain = cookie.domain.startsWith(".") ? cookie.domain.substring(1) : cookie.domain;
			manager.setCookie((cookie.secure ? "https://" : "http://") + domain + cookie.path, cookie);
		}
	}

	/**
	 * Collects every cookie in the global store and saves them under accountId, skipping a null or
	 * blank id. The visitor reports each cookie's index and the total, and the last one completes
	 * the wait. The wait is capped at 3 seconds, after which whatever arrived is saved, so a
	 * partial set can be stored. Nothing is saved if the visit is refused, the thread is
	 * interrupted or no cookie arrived; a save failure is only logged.
	 */
	private void saveSession(String accountId) {
		if (accountId == null || accountId.isBlank())
			return;
		CefCookieManager manager = CefCookieManager.getGlobalManager();
		if (manager == null)
			return;
		ArrayList<CefCookie> cookies = new ArrayList<>();
		CompletableFuture<Void> complete = new CompletableFuture<>();
		boolean accepted = manager.visitAllCookies((cookie, index, total, ignored) -> {
			// The visitor runs on a CEF thread while this thread later copies the list, so both
			// sides lock it.
			synchronized (cookies) {
				cookies.add(cookie);
			}
			// With a total of 5, the visitor at index 4 completes the wait.
			if (index + 1 >= total)
				complete.complete(null);
			return true;
		});
		if (!accepted)
			return;
		try {
			complete.get(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller's next blocking call sees it; nothing is
			// saved.
			Thread.currentThread().interrupt();
			return;
		} catch (ExecutionException | TimeoutException e) {
			// Keep the cookies gathered so far.
		}
		List<CefCookie> copy;
		synchronized (cookies) {
			copy = List.copyOf(cookies);
		}
		if (copy.isEmpty())
			return;
		try {
			sessionStore.saveSession(accountId, copy);
			AuthLog.log("Saved the account's browser session; cookies=" + copy.size());
		} catch (IOException e) {
			AuthLog.log("Could not save the browser session: " + e.getClass().getSimpleName());
		}
	}

	/**
	 * Deletes the stored cookies for the account, so the next createCharacter finds none and asks for
	 * the login.
	 */
	@Override
	public void forgetAccount(String accountId) throws IOException {
		sessionStore.deleteSession(accountId);
	}

	/**
	 * Disposes the window, browser and client on the Swing thread, running at once if already on
	 * it. Each step is skipped when that part was never created, so it also copes with a startup
	 * failure. It can run twice for one attempt: once from cancel and once from the entry call's
	 * finally.
	 */
	private static void closeBrowserWindow(SignInAttempt attempt) {
		Runnable close = () -> {
			if (attempt.dialog != null) {
				attempt.dialog.setVisible(false);
				attempt.dialog.dispose();
			}
			if (attempt.browser != null)
				attempt.browser.close(true);
			if (attempt.client != null)
				attempt.client.dispose();
		};
		if (SwingUtilities.isEventDispatchThread())
			close.run();
		else
			SwingUtilities.invokeLater(close);
	}

	/**
	 * Fails both the pending install wait and the active attempt with a CancellationException.
	 * completeExceptionally has no effect on a future that is already done, so a finished attempt
	 * keeps its result. The window is closed here without waiting for the entry call.
	 */
	@Override
	public void cancel() {
		CompletableFuture<Void> pending = pendingInstall.get();
		if (pending != null)
			pending.completeExceptionally(new CancellationException("Sign-in canceled"));
		SignInAttempt attempt = activeAttempt.get();
		if (attempt != null) {
			AuthLog.log("Embedded sign-in cancellation requested");
			attempt.result.completeExceptionally(new CancellationException("Sign-in canceled"));
			closeBrowserWindow(attempt);
		}
	}

	/**
	 * Runs once. The closed flag turns true first, so new sign-ins are refused before anything is
	 * released. Then active work is canceled, the installer, relay and shared app are shut down
	 * and the profile lock is released.
	 */
	@Override
	public void close() {
		if (!closed.compareAndSet(false, true))
			return;
		cancel();
		installer.close();
		proxyRelay.close();
		CefApp app = cefApp;
		cefApp = null;
		if (app != null)
			app.dispose();
		if (profile != null)
			profile.release();
	}

	/**
	 * State of one browser session, shared between the entry call's thread, CEF callback threads,
	 * the pool thread running exchangeCode and the Swing thread, hence the volatile fields. result
	 * is the only channel back to the waiting caller. client, browser and dialog stay null until
	 * startBrowser creates them.
	 */
	static final class SignInAttempt {
		final OAuthFlow flow;
		volatile OAuthFlow.AuthLeg authLeg;
		final CompletableFuture<String> result = new CompletableFuture<>();
		final AtomicBoolean callbackClaimed = new AtomicBoolean();
		final boolean characterMode;
		final String expectedAccount;
		final List<CefCookie> savedCookies;
		volatile boolean needsLogin;
		volatile String account;
		volatile OAuthFlow.ConsentLeg consentLeg;
		volatile String consentToken;
		volatile boolean accountConfirmed;
		volatile CefClient client;
		volatile CefBrowser browser;
		volatile JDialog dialog;

		private SignInAttempt(OAuthFlow flow, OAuthFlow.AuthLeg authLeg,
							  boolean characterMode, String expectedAccount,
							  List<CefCookie> savedCookies, boolean needsLogin) {
			this.flow = flow;
			this.authLeg = authLeg;
			this.characterMode = characterMode;
			this.expectedAccount = expectedAccount;
			this.savedCookies = savedCookies;
			this.needsLogin = needsLogin;
		}

		/**
		 * A plain sign-in always asks for the login and has no account to match.
		 */
		static SignInAttempt create(OAuthFlow flow, OAuthFlow.AuthLeg authLeg) {
			return new SignInAttempt(flow, authLeg, false, null, List.of(), true);
		}

		/**
		 * needsLogin starts true only when there are no saved cookies, so a saved session gets one
		 * retry if it belongs to another account.
		 */
		static SignInAttempt createForCharacter(OAuthFlow flow, OAuthFlow.AuthLeg authLeg,
												String expectedAccount, List<CefCookie> savedCookies) {
			return new SignInAttempt(flow, authLeg, true, expectedAccount,
				savedCookies, savedCookies.isEmpty());
		}
	}

	static final class LifeSpanLogger extends CefLifeSpanHandlerAdapter {
		@Override
		public void onAfterCreated(CefBrowser browser) {
			AuthLog.log("Embedded browser created");
		}
	}

	/**
	 * Feeds each main-frame address change into handleCallbackUrl. The return value is unused
	 * because nothing is canceled here.
	 */
	final class AddressChangeHandler extends CefDisplayHandlerAdapter {
		private final SignInAttempt attempt;

		AddressChangeHandler(SignInAttempt attempt) {
			this.attempt = attempt;
		}

		@Override
		public void onAddressChange(CefBrowser browser, CefFrame frame, String url) {
			if (!frame.isMain() || attempt.result.isDone())
				return;
			AuthLog.logValue("CEF_ADDRESS", url);
			handleCallbackUrl(attempt, browser, url, "address change");
		}
	}

	final class RequestHandler extends CefRequestHandlerAdapter {
		private final SignInAttempt attempt;

		RequestHandler(SignInAttempt attempt) {
			this.attempt = attempt;
		}

		/**
		 * Returning true cancels the navigation, so the browser does not load a captured callback
		 * itself. Subframes and finished attempts are never canceled.
		 */
		@Override
		public boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request, boolean userGesture, boolean isRedirect) {
			if (!frame.isMain() || attempt.result.isDone())
				return false;
			String url = request.getURL();
			AuthLog.logValue("CEF_BEFORE_BROWSE", url);
			return handleCallbackUrl(attempt, browser, url, "before browse");
		}

		@Override
		public void onRenderProcessTerminated(CefBrowser browser, CefRequestHandler.TerminationStatus status, int errorCode, String errorString) {
			AuthLog.log("Embedded browser page process ended: " + status
				+ ", code " + errorCode + ", " + errorString);
		}
	}

	final class LoadHandler extends CefLoadHandlerAdapter {
		private final SignInAttempt attempt;

		LoadHandler(SignInAttempt attempt) {
			this.attempt = attempt;
		}

		/**
		 * Starts key verification only after the consent exchange stored its token, only while the
		 * attempt is open, and only for the signing-key page in the main frame.
		 */
		@Override
		public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
			if (!frame.isMain())
				return;
			String url = frame.getURL();
			AuthLog.logValue("CEF_LOADED", httpStatusCode + " " + url);
			if (attempt.consentToken != null && !attempt.result.isDone()
				&& url != null && url.startsWith("https://account.jagex.com/.well-known/jwks.json")) {
				verifySigningKeys(attempt, browser, httpStatusCode);
			}
		}

		/**
		 * Checks URLs even on a failed load, so a callback whose page fails is still captured. The
		 * browser's current URL is tried first, and the failed URL only if the first check did not
		 * handle it.
		 */
		@Override
		public void onLoadError(CefBrowser browser, CefFrame frame, CefLoadHandler.ErrorCode errorCode, String errorText, String failedUrl) {
			if (!frame.isMain() || attempt.result.isDone())
				return;
			String currentUrl = browser.getURL();
			AuthLog.logValue("CEF_LOAD_ERROR_CODE", errorCode);
			AuthLog.logValue("CEF_LOAD_ERROR_TEXT", errorText);
			AuthLog.logValue("CEF_FAILED_URL", failedUrl);
			AuthLog.logValue("CEF_CURRENT_URL_AT_FAILURE", currentUrl);
			if (!handleCallbackUrl(attempt, browser, currentUrl, "load error current URL")) {
				handleCallbackUrl(attempt, browser, failedUrl, "load error failed URL");
			}
		}
	}
}
