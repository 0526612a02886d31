/*
 * Fetches the agent-bridge release through ClientUpdater on a one-shot background thread and
 * copies its jar to a fixed path when the bytes differ. It then pulls the bundled skill file out
 * of the release jar. The skill is written beside the bridge and, if the Claude home directory
 * exists, into its user skills. A stored SHA-256 stamp records which installed copy this class
 * wrote, so a copy whose digest differs from the stamp counts as edited by the user and is left
 * alone.
 */
package app.browser;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs the agent bridge jar beside the launcher, together with the skill
 * bundled in its release, and copies that skill into Claude Code's user
 * skills unless the installed copy was edited.
 */
public final class AgentBridgeInstaller {
	private static final Logger log = Logger.getLogger(AgentBridgeInstaller.class.getName());
	private final AuthClient authClient;
	private final Path installDir;
	private final Path claudeHome;
	/**
	 * Set under the synchronized startInstall, so at most one install thread ever starts per
	 * instance.
	 */
	private boolean started;

	public AgentBridgeInstaller(AuthClient authClient, Path installRoot) {
		this.authClient = authClient;
		this.installDir = installRoot.resolve("agent-bridge");
		// Fixed at construction from user.home; installSkill writes here only if this directory
		// already exists.
		this.claudeHome = Path.of(System.getProperty("user.home"), ".claude");
	}
	/** Where the bridge jar lives, whether or not it is installed yet. */
	public Path bridgeJar() {
		return installDir.resolve("reverie-agent-bridge.jar");
	}
	/** Starts the installation once, in a background thread. */
	public synchronized void startInstall() {
		if (started) {
			return;
		}
		started = true;
		Thread installer = new Thread(this::installBridge, "reverie-agent-bridge-install");
		// Non-daemon, so JVM shutdown waits for a copy or skill write that is still running
		// instead of cutting it off mid-file.
		installer.setDaemon(false);
		installer.start();
	}
	private void installBridge() {
		try {
			ClientUpdater.UpdateResult result =
				new ClientUpdater(authClient, installDir.resolve("releases"))
				.update("agent-bridge");
			// The updater's jar lives under releases; copying it to bridgeJar gives agents one
			// stable path across versions. changed is false when the digests match or the target
			// could not be replaced.
			boolean changed = copyIfChanged(result.getJar(), bridgeJar());
			// The skill is read from the release jar, not the copy, so it still installs when the
			// copy above failed because the bridge is running.
			installSkill(result.getJar());
			// The install line is logged only when something changed, but the registration hint is
			// logged on every run.
			if (changed || result.isUpdated()) {
				log.info("Agent bridge " + result.getVersion() + " installed at " + bridgeJar());
			}
			log.info("Agent control: register the bridge once with " +
				"`claude mcp add --scope user reverie -- java -jar \"" + bridgeJar() + "\"`");
		} catch (IOException | RuntimeException e) {
			// A failed install is only logged.
			log.log(Level.WARNING, "Could not install the agent bridge: " + e.getMessage(), e);
		}
	}
	/**
	 * Compares full SHA-256 digests of both files, so an identical jar is never rewritten; a
	 * missing target is always copied.
	 */
	private static boolean copyIfChanged(Path source, Path target) throws IOException {
		if (Files.isRegularFile(target)
			&& fileDigest(target).equals(fileDigest(source))) {
			return false;
		}
		Files.createDirectories(target.getParent());
		try {
			Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException busy) {
			// A running bridge's jar cannot be replaced; the existing one is kept.
			log.warning("The agent bridge is running, so it updates after your agent restarts it and you launch a client again: " + busy.getMessage());
			return false;
		}
	}
	/**
	 * Writes the release's bundled skill beside the bridge and, when Claude
	 * Code's home exists, into its user skills unless that copy was edited.
	 */
	private void installSkill(Path bridgeJarPath) throws IOException {
		byte[] bundled;
		try (ZipFile archive = new ZipFile(bridgeJarPath.toFile())) {
			ZipEntry entry = archive.getEntry("skills/reverie-debug/SKILL.md");
			if (entry == null) {
				return; // the release bundles no skill
			}
			try (var in = archive.getInputStream(entry)) {
				bundled = in.readAllBytes();
			}
		}
		// This copy is always overwritten with the release bytes; only the copy in Claude's home
		// is protected.
		Path beside = installDir.resolve("skills/reverie-debug/SKILL.md");
		writeAtomically(beside, bundled);
		if (!Files.isDirectory(claudeHome)) {
			return; // Claude Code is not installed, the release copy is enough
		}
		Path installed = claudeHome.resolve("skills/reverie-debug/SKILL.md");
		// The stamp holds the digest of the last skill this class wrote into Claude's home, which
		// is how an older unedited copy is told apart from a user's edit.
		Path stampFile = installDir.resolve("claude-skill.sha256");
		String bundledDigest = digest(bundled);
		if (Files.isRegularFile(installed)) {
			byte[] current = Files.readAllBytes(installed);
			String currentDigest = digest(current);
			// Already current: nothing is written and the stamp is left as it is.
			if (currentDigest.equals(bundledDigest)) {
				return;
			}
			// A missing stamp reads as empty, which no 64-digit digest equals, so an existing
			// skill that was never stamped is treated as edited.
			String owned = Files.isRegularFile(stampFile)
				? Files.readString(stampFile).trim() : "";
			if (!currentDigest.equals(owned)) {
				// The user's own skill is never overwritten: the release copy
				// sits beside the bridge, ready to be chosen by hand.
				log.info("Left " + installed
					+ " alone because it was edited; the release copy is in " + installDir);
				return;
			}
		}
		// Reached when there is no installed copy or it matches the stamp. The stamp is written
		// second, so a failure between the two writes makes the next run with a newer release see
		// the skill as edited.
		writeAtomically(installed, bundled);
		writeAtomically(stampFile, bundledDigest.getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * Writes a temp file in the target's own directory and then moves it over the target, so the
	 * file is replaced by a move rather than written in place; the finally removes the temp file
	 * if the write or move failed.
	 */
	private static void writeAtomically(Path target, byte[] bytes) throws IOException {
		Files.createDirectories(target.getParent());
		Path temp = Files.createTempFile(target.getParent(),
			target.getFileName().toString(), ".part");
		try {
			Files.write(temp, bytes);
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temp);
		}
	}
	private static String fileDigest(Path path) throws IOException {
		return digest(Files.readAllBytes(path));
	}
	private static String digest(byte[] bytes) {
		try {
			byte[] out = MessageDigest.getInstance("SHA-256").digest(bytes);
			// %064x pads the unsigned value to 64 hex digits, so a digest with leading zero bytes
			// still matches the stamp text.
			return String.format("%064x", new BigInteger(1, out));
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform must provide SHA-256, so this is not reached in practice.
			throw new IllegalStateException(impossible);
		}
	}
}
