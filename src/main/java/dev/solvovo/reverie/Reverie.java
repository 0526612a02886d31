/*
 * Runs the launcher once the version check has passed. It parses the command line, installs the
 * file logger, settings and theme, authenticates with the server, makes sure a client jar is
 * installed, and builds one ClientLauncher that both modes use. With --character it quickstarts a
 * single client and returns. Otherwise it builds the sign-in, account and window objects on the
 * Swing thread and shows the window. Authentication or download failures end startup with a dialog
 * and a closed logger. LaunchArgs holds the parsed options and turns them into the arguments
 * forwarded to every client.
 */
package dev.solvovo.reverie;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import app.browser.AccountPanel;
import app.browser.AccountService;
import app.browser.AccountStore;
import app.browser.AgentBridgeInstaller;
import app.browser.ArgParser;
import app.browser.AuthClient;
import app.browser.CharacterStatusStore;
import app.browser.ClientLaunchOptions;
import app.browser.ClientLauncher;
import app.browser.ClientSettings;
import app.browser.ClientUpdater;
import app.browser.Dialogs;
import app.browser.EmbeddedBrowserSignIn;
import app.browser.FileLogger;
import app.browser.GameCharacter;
import app.browser.GameSessionApi;
import app.browser.LauncherWindow;
import app.browser.ProfileRepository;
import app.browser.ProgressDialog;
import app.browser.ProxyEndpoint;
import app.browser.ReverieTheme;

/**
 * Launcher entry point. By default opens the launcher window. A Jagex session ID or saved account together
 * with a character ID skips the window and launches a single client instead.
 */
public final class Reverie {
    /** The standard jav_config endpoint. */
    static final URI configUri = URI.create("https://oldschool.config.runescape.com/jav_config.ws");

    private Reverie() {
    }

    public static void main(String[] args) throws Exception {
        // Parsing comes first, so a bad option throws IllegalArgumentException out of main before
        // the logger is installed or any dialog is shown.
        LaunchArgs launchArgs = LaunchArgs.parse(args);
        // This local shadows the static field and holds either the --config value or that default.
        URI configUri = launchArgs.configUri;

        // Logs are written under ~/.reverie/logs.
        Path settingsDirectory = Path.of(System.getProperty("user.home"), ".reverie");
        FileLogger logger = new FileLogger(settingsDirectory.resolve("logs"), "reverie-launcher", FileLogger.LogLevel.DEBUG);
        logger.install();
        System.out.println("[Reverie] Launcher 0.3.00, Java " + System.getProperty("java.version") + " ("
                + System.getProperty("java.vendor") + "), " + System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " " + System.getProperty("os.arch"));

        ClientSettings.setFile(settingsDirectory);
        ReverieTheme.installTheme();

        // Startup stops here when the server cannot be reached or authenticated.
        AuthClient authClient = new AuthClient(settingsDirectory);
        try {
            authClient.authenticate();
        } catch (IOException | RuntimeException | LinkageError error) {
            error.printStackTrace();
            // invokeAndWait keeps main here until the dialog is dismissed; only then is the logger
            // closed and startup abandoned.
            SwingUtilities.invokeAndWait(() -> Dialogs.showMessage(null,
                    "Reverie could not reach or authenticate with its server.\n\n" + error.getMessage()
                            + "\n\nCheck your internet connection and try again.", "Reverie server unavailable"));
            logger.close();
            return;
        }

        Path installedClient;
        // ensureClient returns null when the client comes from a classpath override. Only its
        // IOException is turned into a dialog here; any other exception leaves main.
        try {
            installedClient = ensureClient(authClient, settingsDirectory);
        } catch (IOException error) {
            error.printStackTrace();
            SwingUtilities.invokeAndWait(() -> Dialogs.showMessage(null,
                    "Reverie could not download the latest client.\n\n" + error.getMessage()
                            + "\n\nCheck your internet connection and try again.", "Client update failed"));
            logger.close();
            return;
        }

        ClientLauncher launcher = new ClientLauncher(configUri, installedClient, launchArgs.toLaunchArgs(),
                launchArgs.heap, launchArgs.proxy);
        // The agent installer is attached only when a client jar was installed, not when the
        // classpath override made installedClient null.
        if (installedClient != null) {
            launcher.setAgentInstaller(new AgentBridgeInstaller(authClient, settingsDirectory));
        }

        // parse only lets character be set together with a session or account, so a non-null
        // character means quickstart mode.
        if (launchArgs.character != null) {
            quickstart(launchArgs, launcher);
            // Quickstart never opens the window, so the logger is closed here and main simply
            // returns.
            logger.close();
            return;
        }

        // main returns right after queuing this. The process lives on through the window, and only
        // its close handler closes the logger and exits with status 0.
        SwingUtilities.invokeLater(() -> {
            // The debug port is handed over as a method reference rather than a value, so it is
            // worked out each time it is asked for.
            EmbeddedBrowserSignIn browserSignIn = new EmbeddedBrowserSignIn(settingsDirectory, launchArgs::resolveDebugPort);
            browserSignIn.installChromium();
            ProfileRepository profileRepository = new ProfileRepository(settingsDirectory);
            AccountService accountService = new AccountService(new AccountStore(settingsDirectory),
                    profileRepository, profileRepository, browserSignIn, new GameSessionApi(), launcher);
            LauncherWindow launcherWindow =
                    new LauncherWindow(new AccountPanel(accountService, profileRepository, new CharacterStatusStore(settingsDirectory)));
            launcherWindow.setOnClose(() -> {
                logger.close();
                System.exit(0);
            });
            launcherWindow.present();
        });
    }

    /**
     * Launches a single client for the given session or saved account and character, without opening the
     * launcher window. Failures are shown in a dialog.
     */
    private static void quickstart(LaunchArgs launchArgs, ClientLauncher launcher) throws Exception {
        try {
            // With a session, the character must appear in that session's character list; the same
            // entry supplies the display name when none was given. The proxy string is parsed
            // again here into an endpoint for that lookup.
            if (launchArgs.session != null) {
                GameCharacter character = findCharacter(launchArgs.session, launchArgs.character,
                        launchArgs.proxy == null ? null : ProxyEndpoint.parse(launchArgs.proxy));
                String displayName = launchArgs.displayName != null ? launchArgs.displayName : character.getDisplayName();
                // get() blocks until the launch finishes, so a failed launch surfaces in the catch
                // below as an ExecutionException.
                launcher.launch(launchArgs.session, launchArgs.character, displayName, launchArgs.toLaunchOptions()).get();
            } else {
                // With a saved account there is no lookup: the character is built from the numeric
                // ID and the given display name, which may be null.
                launcher.launch(launchArgs.account, null,
                        new GameCharacter(launchArgs.character, launchArgs.displayName), launchArgs.toLaunchOptions()).get();
            }
            System.out.println("[Reverie] Quickstart client launched for character " + launchArgs.character);
        } catch (Exception error) {
            error.printStackTrace();
            // An ExecutionException is unwrapped so the dialog shows the launch failure's own
            // message rather than the wrapper's.
            Throwable message = error instanceof ExecutionException ? error.getCause() : error;
            SwingUtilities.invokeAndWait(() -> Dialogs.showMessage(null,
                    "Reverie could not quickstart this account.\n\n" + message.getMessage(), "Quickstart failed"));
        }
    }

    /**
     * Compares the requested ID with each character's account ID in list order and returns the
     * first match. An ID that is not listed becomes an IOException, which quickstart shows in its
     * dialog.
     */
    private static GameCharacter findCharacter(String sessionId, String characterId, ProxyEndpoint proxy)
            throws IOException, InterruptedException {
        for (GameCharacter character : new GameSessionApi().listCharacters(sessionId, proxy)) {
            if (characterId.equals(character.getAccountId())) {
                return character;
            }
        }
        throw new IOException("Character " + characterId + " does not belong to this Jagex session");
    }

    /**
     * Checks for client updates and returns the installed client jar. A {@code reverie.client.classpath}
     * override skips the check; null is returned then.
     */
    private static Path ensureClient(AuthClient authClient, Path settingsDirectory) throws Exception {
        String override = System.getProperty("reverie.client.classpath");
        // A non-blank override returns before any dialog or download; a missing or blank property
        // goes on to the update.
        if (override != null && !override.isBlank()) {
            return null;
        }
        AtomicReference<ProgressDialog> progressReference = new AtomicReference<>();
        // invokeAndWait makes sure the dialog exists and is stored before the update starts, so
        // the finally block always finds it.
        SwingUtilities.invokeAndWait(() -> {
            ProgressDialog dialog = new ProgressDialog("Reverie", "Checking for client updates...");
            dialog.setVisible(true);
            progressReference.set(dialog);
        });
        try {
            ClientUpdater.UpdateResult result = new ClientUpdater(authClient, settingsDirectory.resolve("client")).update("client");
            // An offline result still carries an installed version and path, so startup goes on
            // with the jar already present.
            if (result.isOffline()) {
                System.err.println("[Reverie] Update server unreachable; using installed client " + result.getVersion());
            } else {
                System.out.println("[Reverie] Client " + result.getVersion()
                        + (result.isUpdated() ? " downloaded" : " is up to date"));
            }
            return result.getJar();
        } finally {
            // Disposal is queued on the Swing thread whether the update returned or threw.
            SwingUtilities.invokeLater(() -> progressReference.get().dispose());
        }
    }

    /** Launcher command-line options; see {@link #parse} for the accepted forms. */
    static final class LaunchArgs {
        /** Custom jav_config endpoint; defaults to {@link Reverie#configUri}. */
        URI configUri = Reverie.configUri;
        /** Saved launcher account to quickstart. */
        String account;
        /** Jagex session ID to quickstart. */
        String session;
        /** Jagex character ID to launch; required when {@link #session} or {@link #account} is set. */
        String character;
        /** Shown name for {@link #session}; when null, the name from the character list is used. */
        String displayName;
        /** FPS cap forwarded to each client as {@code --fps=<n>}. */
        private Integer fpsLimit;
        /** Script (local or SDN) forwarded to each client as {@code --script=<script>}. */
        private String script;
        /** Break profile name, forwarded to each client as {@code --breaks=<name>}. */
        private String breakProfile;
        /** {@code --breaks-start-now}, forwarded to each client. */
        private boolean breaksStartNow;
        /** {@code -minimize}: forwarded to each client as {@code --minimize}. */
        private boolean minimize;
        /** {@code --no-render}, forwarded to each client. */
        private boolean noRender;
        /** World number; 0 means none is forwarded. */
        private int world;
        /** Script parameters after {@code --params}, forwarded unchanged. */
        private List<String> params =
                List.of();
        /** Maximum client heap from {@code --heap=<n>[kmg]}, passed to the client launcher. */
        String heap;
        /** Capture mode from {@code --capture}. */
        private boolean capture;
        /** Agent-control mode from {@code --agent-control}. */
        private boolean agentControl;
        /** Proxy ({@code ip:port:user:pass}), passed to the client launcher. */
        String proxy;
        /** Browser debug port from {@code --browser-debug-port=<port>}; 0 means not set. */
        private int browserDebugPort;

        private LaunchArgs() {
        }

        /**
         * The browser debug port: the value of {@code --browser-debug-port} if set, else {@code 9222} when
         * the {@code browserDevPort} setting is enabled, else 0 (off).
         */
        int resolveDebugPort() {
            // parsePort only accepts 1024 to 65535, so a positive value means the option was
            // given; for example, --browser-debug-port=9333 gives 9333 whatever the setting says.
            if (browserDebugPort > 0) {
                return browserDebugPort;
            }
            return ClientSettings.getBoolean("browserDevPort", false) ? 9222 : 0;
        }

        /** The capture/agent-control options carried into {@link ClientLauncher#launch}. */
        ClientLaunchOptions toLaunchOptions() {
            return new ClientLaunchOptions(capture, agentControl);
        }

        /**
         * Parses the launcher options. Everything after {@code --params} is forwarded unchanged to the client.
         *
         * @throws IllegalArgumentException naming the first unknown option, or for an invalid combination
         */
        static LaunchArgs parse(String[] args) {
            LaunchArgs parsed = new LaunchArgs();
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                // value is the text after the first '='. For an argument without '=', indexOf is
                // -1, so value is the whole argument. Only the name=value options use it.
                String value = arg.substring(arg.indexOf('=') + 1);
                // --params is checked first and ends the loop, so every later argument, even one
                // that looks like an option, is kept as is. For example, [--fps=30, --params, a,
                // --x] gives params [a, --x].
                if (ArgParser.isParams(arg)) {
                    parsed.params = List.of(Arrays.copyOfRange(args, i + 1, args.length));
                    break;
                } else if (ArgParser.isWorld(arg)) {
                    parsed.world = ArgParser.valueAt(args, i);
                    // When the world number is in the next argument, i skips past it so that
                    // number is not read as an option.
                    if (ArgParser.hasSeparateValue(arg)) i++;
                } else if (arg.startsWith("--config=")) {
                    // URI.create throws IllegalArgumentException on a malformed value, the same
                    // type the parser uses for every other rejection.
                    parsed.configUri = URI.create(value);
                } else if (arg.startsWith("--account=")) {
                    // optionValue turns an empty value into null, so "--account=" with nothing
                    // after it leaves the option unset.
                    parsed.account = optionValue(value);
                } else if (arg.startsWith("--session=")) {
                    parsed.session = optionValue(value);
                } else if (arg.startsWith("--character=")) {
                    parsed.character = optionValue(value);
                } else if (arg.startsWith("--display-name=")) {
                    parsed.displayName = optionValue(value);
                } else if (arg.startsWith("--fps=")) {
                    parsed.fpsLimit = ArgParser.parseFps(value);
                } else if (arg.startsWith("--script=")) {
                    parsed.script = optionValue(value);
                } else if (ArgParser.isBreaksStartNow(arg)) {
                    parsed.breaksStartNow = true;
                } else if (ArgParser.isMinimize(arg)) {
                    parsed.minimize = true;
                } else if (ArgParser.isNoRender(arg)) {
                    parsed.noRender = true;
                } else if (ArgParser.isBreakProfile(arg)) {
                    // The break profile name is read from the whole argument, not from value.
                    parsed.breakProfile = ArgParser.breakProfileName(arg);
                } else if (arg.startsWith("--heap=")) {
                    parsed.heap = ArgParser.heapValue(value);
                } else if (arg.equals("--capture")) {
                    parsed.capture = true;
                } else if (arg.equals("--agent-control")) {
                    parsed.agentControl = true;
                } else if (arg.startsWith("--proxy=")) {
                    // Validates the proxy format while parsing.
                    parsed.proxy = optionValue(value);
                    // The parsed endpoint is discarded; the call is made only so that a badly
                    // formed proxy fails during parsing.
                    if (parsed.proxy != null) {
                        ProxyEndpoint.parse(parsed.proxy);
                    }
                } else if (arg.startsWith("--browser-debug-port=")) {
                    parsed.browserDebugPort = parsePort(value);
                } else {
                    throw new IllegalArgumentException("Unknown option: " + arg
                            + ". Supported: --config=<jav_config URL>, --session=<Jagex session ID>,"
                            + " --account=<saved account>, --character=<character ID>,"
                            + " --display-name=<name>, --fps=<limit>, --script=<local or SDN script>,"
                            + " -breaks=<break profile name>, --breaks-start-now, -minimize, --no-render,"
                            + " --heap=<client max heap, e.g. 1024m or 2g>, --capture, --agent-control,"
                            + " --proxy=<ip:port:username:password>, --browser-debug-port=<port>,"
                            + " --world=<world number>, --params <script parameters...> (last)");
                }
            }
            // The combination checks run after the loop, so they see every option no matter what
            // order they were given in.
            if (parsed.session != null && parsed.account != null) {
                throw new IllegalArgumentException("Use either --session or --account, not both");
            }
            // The ID must be all digits: "123" passes, while "12a" and "-1" fail.
            if (parsed.character != null && !parsed.character.matches("[0-9]+")) {
                throw new IllegalArgumentException("--character must be a numeric character ID");
            }

            // Quickstart is on when a session or account is given, and character must be present
            // exactly when quickstart is on, in either direction.
            boolean quickstart = parsed.session != null || parsed.account != null;
            if (quickstart && parsed.character == null) {
                throw new IllegalArgumentException("Quickstart needs --character=<character ID>");
            }
            if (!quickstart && parsed.character != null) {
                throw new IllegalArgumentException("Quickstart needs --session=<Jagex session ID> or --account=<saved account>");
            }

            return parsed;
        }

        private static int parsePort(String value) {
            try {
                // Non-numbers and out-of-range numbers end in the same message: "80" and "abc"
                // both fail, "9333" passes.
                int port = Integer.parseInt(ArgParser.trimmedValue(value));
                if (port >= 1024 && port <= 65535) {
                    return port;
                }
            } catch (NumberFormatException ignored) {
                // Same validation error below.
            }
            throw new IllegalArgumentException("--browser-debug-port must be from 1024 to 65535");
        }

        private static String optionValue(String raw) {
            String value = ArgParser.trimmedValue(raw);
            return value.isEmpty() ? null : value;
        }

        /** The launcher options to forward to every spawned client. */
        List<String> toLaunchArgs() {
            // Adds only the options that were set, always in this fixed order, with the script
            // parameters last after a --params marker. For example, fps 60, world 301 and params
            // [x] give [--fps=60, --world=301, --params, x]. Heap, proxy, capture and agent
            // control are not in this list; they reach the launcher through its constructor and
            // toLaunchOptions.
            List<String> out = new ArrayList<>();
            if (fpsLimit != null) {
                out.add("--fps=" + fpsLimit);
            }
            if (script != null) {
                out.add("--script=" + script);
            }
            // A world of 0 means no world was given, so nothing is forwarded.
            if (world > 0) {
                out.add("--world=" + world);
            }
            if (breakProfile != null) {
                out.add("--breaks=" + breakProfile);
            }
            if (breaksStartNow) {
                out.add("--breaks-start-now");
            }
            if (minimize) {
                out.add("--minimize");
            }
            if (noRender) {
                out.add("--no-render");
            }
            // params starts as an empty list, so this check is safe when --params was never given.
            if (!params.isEmpty()) {
                out.add("--params");
                out.addAll(params);
            }
            return out;
        }
    }
}
