/*
 * Builds a java command line for the client and starts it as a child process with inherited I/O,
 * using the script-data directory as its working directory. The classpath comes from one of three
 * places. An explicit client path comes first, then a configured property, which is copied to a
 * per-launch snapshot so the child never runs from a tree being rebuilt, then a jar or lib
 * directory near the launcher's own code. The session token and proxy go through environment
 * variables. The returned future completes at once for normal launches and follows the child's
 * exit for ban checks.
 */
package app.browser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Starts the Reverie client in a child JVM. */
public final class ClientLauncher implements AccountService.Launcher {
	/**
	 * Megabyte choices; resolveHeapSize reads clientHeapMb directly and does not consult this
	 * list.
	 */
	public static final List<Integer> heapSizes =
		List.of(256, 512, 768, 1024, 2048);
	private static final Path scriptDataDir =
		Path.of(System.getProperty("user.home"), ".reverie", "script-data");
	private final URI configUri;
	private final Path clientPath;
	private final List<String> extraArgs;
	private final String heapSize;
	private final String proxyDefault;
	/**
	 * Optional; without it, agent control still passes --agent-control but installs nothing.
	 */
	private AgentBridgeInstaller agentInstaller;

	public ClientLauncher(URI configUri, Path clientPath, List<String> extraArgs,
		String heapSize, String proxyDefault) {
		this.configUri = configUri;
		this.clientPath = clientPath;
		this.extraArgs = List.copyOf(extraArgs);
		this.heapSize = heapSize;
		this.proxyDefault = proxyDefault;
	}
	public ClientLauncher setAgentInstaller(AgentBridgeInstaller installer) {
		this.agentInstaller = installer;
		return this;
	}

	@Override
	public CompletableFuture<Void> launch(String accountId, String sessionId,
		GameCharacter character, ClientLaunchOptions options) {
		// Account launch: the saved account goes on the command line and no token is passed, so
		// REVERIE_JAGEX_SESSION is removed from the child's environment.
		return startProcess(List.of("--account=" + accountId), null,
			character.getAccountId(), character.getDisplayName(), options);
	}

	public CompletableFuture<Void> launch(String sessionToken, String accountId, String displayName,
		ClientLaunchOptions options) {
		// Token launch: the token reaches the child only through the environment, never as an
		// argument.
		return startProcess(List.of(), sessionToken, accountId, displayName, options);
	}

	private CompletableFuture<Void> startProcess(List<String> principalArgs,
		String sessionToken, String accountId, String displayName,
		ClientLaunchOptions options) {
		try {
			List<String> command = new ArrayList<>();
			command.add(javaExecutable().toString());
			command.add("-Xmx" + resolveHeapSize());
			if (isMac()) {
				// Names the application in the macOS dock and menu bar.
				command.add("-Xdock:name=Reverie");
				command.add("-Dapple.awt.application.name=Reverie");
			}
			String classpath = resolveClasspath();
			Path singleJar = !classpath.contains(File.pathSeparator) ? Path.of(classpath) : null;
			if (singleJar != null && classpath.endsWith(".jar") && Files.isRegularFile(singleJar)) {
				// The client jar is also given as its own java agent, and later attaching to the
				// JVM is switched off.
				command.add("-javaagent:" + singleJar.toAbsolutePath());
				command.add("-XX:+DisableAttachMechanism");
			}
			String webNodes = resolveWebNodes();
			if (webNodes != null) command.add("-Dreverie.webNodes=" + webNodes);
			command.add("-cp");
			command.add(classpath);
			command.add("dev.solvovo.reverie.ReverieClient");
			command.addAll(principalArgs);
			command.add("--character=" + accountId);
			if (displayName != null) command.add("--display-name=" + displayName);
			// Exactly one of the two capture flags is always sent.
			command.add(options.isPacketCapture() ? "--capture" : "--no-capture");
			if (options.isAgentControl()) {
				command.add("--agent-control");
				if (agentInstaller != null) {
					// Installs in the background; the launch does not wait for it.
					agentInstaller.startInstall();
				}
			}
			command.add("--config=" + configUri);
			command.add("--log-level=" + clientLogLevel());
			// A ban check gets --ban-check and none of the configured extra arguments.
			if (options.isBanCheck()) command.add("--ban-check");
			else command.addAll(extraArgs);
			// The working directory must exist before start, or process.start fails.
			Files.createDirectories(scriptDataDir);
			ProcessBuilder process = new ProcessBuilder(command)
				.inheritIO()
				.directory(scriptDataDir.toFile());
			// The JVM reads extra options from these variables; removing them makes the command
			// above the only source of JVM options.
			process.environment().remove("JAVA_TOOL_OPTIONS");
			process.environment().remove("_JAVA_OPTIONS");
			process.environment().remove("JDK_JAVA_OPTIONS");
			if (sessionToken != null) {
				process.environment().put("REVERIE_JAGEX_SESSION", sessionToken);
			} else {
				process.environment().remove("REVERIE_JAGEX_SESSION");
			}
			// The launch's own proxy wins over the launcher default.
			String proxy = options.getProxy() != null ? options.getProxy() : proxyDefault;
			if (proxy != null) process.environment().put("REVERIE_PROXY", proxy);
			else process.environment().remove("REVERIE_PROXY");
			Process child = process.start();
			// For a normal launch the future is already complete and the child is not watched.
			if (!options.isBanCheck()) return CompletableFuture.completedFuture(null);
			return awaitBanTest(child);
		} catch (IOException error) {
			return CompletableFuture.failedFuture(error);
		}
	}

	/**
	 * Fails after four minutes and kills the child forcibly. Exit 0 completes normally, and 3 or
	 * any other code fails the future with an IOException carrying the reason.
	 */
	private static CompletableFuture<Void> awaitBanTest(Process child) {
		return child.onExit()
			.orTimeout(4, TimeUnit.MINUTES)
			.handle((process, error) -> {
				if (error != null) {
					child.destroyForcibly();
					throw new CompletionException(new IOException("The ban test took longer than 4 minutes; its client was closed"));
				}
				int code = process.exitValue();
				if (code == 0) return null;
				String reason = switch (code) {
					case 3 -> "The ban test could not tell from the login response; see the client log";
					default -> "The ban test client exited with code " + code;
				};
				throw new CompletionException(new IOException(reason));
			});
	}

	/**
	 * Used only when the property is non-blank and the localWebNodes setting is true. The path is
	 * made absolute because the child runs in scriptDataDir, where a relative path would resolve
	 * differently.
	 */
	private static String resolveWebNodes() {
		String path = System.getProperty("reverie.local.webNodes");
		if (path == null || path.isBlank()) return null;
		return ClientSettings.getBoolean("localWebNodes", false)
			? Path.of(path).toAbsolutePath().toString()
			: null;
	}
	/** The saved log level, tolerant of a hand-edited settings file. */
	private static String clientLogLevel() {
		String name = ClientSettings.getString("clientLogLevel",
			FileLogger.LogLevel.DEBUG.name());
		try {
			// An unknown saved name falls back to debug, the same as the default.
			return FileLogger.LogLevel.parse(name).name().toLowerCase(Locale.ROOT);
		} catch (IllegalArgumentException ignored) {
			return FileLogger.LogLevel.DEBUG.name().toLowerCase(Locale.ROOT);
		}
	}
	private String resolveHeapSize() {
		// An explicit heap size wins over the saved setting; a saved value that ArgParser rejects
		// falls back to 512m.
		if (heapSize != null) return heapSize;
		int megs = ClientSettings.getInt("clientHeapMb", 512);
		try {
			return ArgParser.heapArg(Integer.toString(megs));
		} catch (IllegalArgumentException ignored) {
			return "512m";
		}
	}
	private static Path javaExecutable() {
		Path bin = Path.of(System.getProperty("java.home"), "bin");
		Path javaw = bin.resolve("javaw.exe");
		// javaw.exe is present only in Windows runtimes and runs without a console window;
		// elsewhere bin/java is used.
		return Files.isRegularFile(javaw) ? javaw : bin.resolve("java");
	}
	private static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
	}
	/**
	 * Copies of the directory entries of a configured classpath, one
	 * temporary directory per launch, so the child JVM does not run from a
	 * tree that is still being written.
	 */
	private static final Path snapshotDir =
		Path.of(System.getProperty("java.io.tmpdir"), "reverie-client-snapshots");

	/**
	 * Copies every directory entry into a fresh temp directory and keeps other entries as they
	 * are, in their original order. If anything under a watched directory has a time at or after
	 * the start of the pass, the copy may be mixed, so it is deleted and retried. For example, a
	 * build writing during pass 1 forces pass 2, which keeps its copy once the build has finished.
	 */
	static String snapshotClasspath(String classpath) throws IOException {
		Files.createDirectories(snapshotDir);
		// Pruning here keeps the temp directory from gaining a snapshot with every launch forever.
		pruneOldSnapshots();
		// Directory entries are watched: a snapshot is only used when nothing
		// under them changed while it was taken.
		List<Path> watched = new ArrayList<>();
		for (String entry : classpath.split(Pattern.quote(File.pathSeparator))) {
			if (!entry.isBlank() && Files.isDirectory(Path.of(entry))) {
				watched.add(Path.of(entry));
			}
		}
		for (int attempt = 1; ; attempt++) {
			long startedAt = System.currentTimeMillis();
			Path snapshot = Files.createTempDirectory(snapshotDir, "client-");
			List<String> classpathEntries = new ArrayList<>();
			int index = 0;
			for (String entry : classpath.split(Pattern.quote(File.pathSeparator))) {
				if (entry.isBlank()) continue;
				Path source = Path.of(entry);
				if (!Files.isDirectory(source)) {
					classpathEntries.add(entry);
				} else {
					// Indexes count directories only: dirA:lib.jar:dirB becomes
					// snapshot/0:lib.jar:snapshot/1.
					Path target = snapshot.resolve(Integer.toString(index++));
					copyTree(source, target);
					classpathEntries.add(target.toString());
				}
			}
			// Five tries, then launch from what is there: a change that lands on
			// every pass would otherwise never start the client.
			if (newestModified(watched) < startedAt || attempt >= 5) {
				return String.join(File.pathSeparator, classpathEntries);
			}
			// Only rejected passes are deleted; the returned snapshot stays until a prune removes
			// it, a day later and once its client has stopped.
			deleteRecursively(snapshot);
		}
	}

	/**
	 * Files.walk visits a directory before its contents, so each target directory exists before
	 * its files are copied into it.
	 */
	private static void copyTree(Path source, Path target) throws IOException {
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path output = target.resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(output);
				} else {
					Files.copy(path, output, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (UncheckedIOException | NoSuchFileException ignored) {
			// A tree that changes while it is copied ends the copy early.
		}
	}

	/** The newest change anywhere under the given trees. */
	private static long newestModified(List<Path> directories) throws IOException {
		// Directories are part of the walk, so their own modification times count too.
		long newest = 0;
		for (Path directory : directories) {
			try (Stream<Path> paths = Files.walk(directory)) {
				for (Path path : (Iterable<Path>) paths::iterator) {
					try {
						newest = Math.max(newest, Files.getLastModifiedTime(path).toMillis());
					} catch (IOException vanished) {
						// The tree is being written as this walk reads it. An
						// entry that cannot be stat'ed cannot be trusted.
						newest = Long.MAX_VALUE;
					}
				}
			} catch (UncheckedIOException interrupted) {
				// The walk itself failed partway through, which counts the same as an unreadable
				// entry.
				newest = Long.MAX_VALUE;
			}
		}
		return newest;
	}

	/** Removes snapshots older than a day that no running process has on its command line. */
	private static void pruneOldSnapshots() {
		// 24 hours, 86,400,000 ms, before now.
		long cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
		try (Stream<Path> old = Files.list(snapshotDir)) {
			for (Path snapshot : (Iterable<Path>) old::iterator) {
				try {
					String entries = snapshot + File.separator;
					if (Files.getLastModifiedTime(snapshot).toMillis() < cutoff && ProcessHandle.allProcesses()
						.noneMatch(process -> process.info().commandLine().orElse("").contains(entries))) {
						deleteRecursively(snapshot);
					}
				} catch (IOException ignored) {
					// Left for a later prune.
				}
			}
		} catch (IOException ignored) {
		}
	}

	private static void deleteRecursively(Path root) throws IOException {
		try (Stream<Path> paths = Files.walk(root)) {
			List<Path> ordered = new ArrayList<>();
			paths.forEach(ordered::add);
			// Reversing the walk order puts every child before its parent, so each directory is
			// already empty when it is deleted.
			Collections.reverse(ordered);
			for (Path path : ordered) Files.deleteIfExists(path);
		}
	}
	private String resolveClasspath() throws IOException {
		if (clientPath != null) return clientPath.toAbsolutePath().toString();
		String property = System.getProperty("reverie.client.classpath");
		if (property != null && !property.isBlank()) return snapshotClasspath(property);
		try {
			Path codeLocation = Path.of(ClientLauncher.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).toAbsolutePath().normalize();
			Path adjacentJar = codeLocation.getParent().resolve("reverie-client.jar");
			if (Files.isRegularFile(adjacentJar)) return adjacentJar.toString();
			// Code at dist/launcher/lib/launcher.jar looks in dist/client/lib.
			Path moduleLibrary = codeLocation.getParent().getParent()
				.resolveSibling("client").resolve("lib");
			if (Files.isDirectory(moduleLibrary)) return moduleLibrary.resolve("*").toString();
		} catch (Exception error) {
			throw new IOException("Could not locate the Reverie client distribution", error);
		}
		throw new IOException("Reverie client is not installed beside the launcher and reverie.client.classpath is unset");
	}
}
