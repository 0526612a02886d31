/*
 * Installs the native Chromium bundle for the embedded browser off the calling thread.
 * ensureInstalled starts a daemon worker; if the installation checker does not accept installPath,
 * doInstall resolves the platform and reads the pinned hash for the classpath's JCEF release tag.
 * It then tries each mirror through downloadFromMirrors and downloadAndHash, unpacks the inner
 * tar.gz into a sibling staging directory and moves that into place. The volatile stage,
 * progressPercent and cancelled fields are shared between the worker and the UI thread that polls
 * progress or calls close.
 */
package app.browser;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.friwi.jcefmaven.CefBuildInfo;
import me.friwi.jcefmaven.EnumPlatform;
import me.friwi.jcefmaven.UnsupportedPlatformException;
import me.friwi.jcefmaven.impl.step.check.CefInstallationChecker;
import me.friwi.jcefmaven.impl.step.extract.TarGzExtractor;
import me.friwi.jcefmaven.impl.util.macos.UnquarantineUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Downloads JCEF's native Chromium bundle, checks it against a pinned SHA-256
 * hash and installs it.
 *
 * <p>The hash is checked over the complete jar before it is opened. Extraction
 * reuses JCEF's own archive extractor.
 */
final class ChromiumInstaller
{
	/**
	 * Tried in order with {platform}, {tag} and {mvn_version} filled in by downloadFromMirrors, so
	 * the second entry is used only when the first fails or yields bytes whose hash differs from
	 * the pinned one.
	 */
	private static final List<String> mirrorUrls = List.of(
			"https://repo.maven.apache.org/maven2/me/friwi/jcef-natives-{platform}/"
					+ "{tag}/jcef-natives-{platform}-{tag}.jar",
			"https://github.com/jcefmaven/jcefmaven/releases/download/{mvn_version}"
					+ "/jcef-natives-{platform}-{tag}.jar");

	private final Path installPath;
	/**
	 * One client serves every mirror attempt; the 60-second read timeout bounds each stalled read,
	 * not the whole download.
	 */
	private final OkHttpClient httpClient =
			new OkHttpClient.Builder()
					.connectTimeout(15, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.build();
	/**
	 * Only read and written under the instance lock in ensureInstalled, and null until its first
	 * call.
	 */
	private CompletableFuture<Void> installFuture;

	/** True once the download has been asked to stop. */
	private volatile boolean cancelled;

	/** What the in-flight install is doing, read by the UI for its progress text. */
	private volatile InstallStage stage = InstallStage.DOWNLOADING;

	/** Download progress in percent, -1 while the size is unknown. */
	private volatile int progressPercent = -1;

	ChromiumInstaller(Path installPath)
	{
		this.installPath = installPath;
	}

	boolean isInstalled()
	{
		try
		{
			// An unsupported platform counts as not installed, so the worker goes on to doInstall,
			// which then reports that the browser is unavailable for this computer.
			return CefInstallationChecker.checkInstallation(installPath.toFile());
		}
		catch (UnsupportedPlatformException ex)
		{
			return false;
		}
	}

	/**
	 * Installs on a background thread unless an install is running or has
	 * succeeded; callers then share that operation. A failed install is
	 * started again.
	 */
	synchronized CompletableFuture<Void> ensureInstalled()
	{
		// A pending or successful future is shared; only one that completed exceptionally falls
		// through, so calling again after an error starts a fresh worker.
		if (installFuture != null && !installFuture.isCompletedExceptionally())
		{
			return installFuture;
		}

		var result = new CompletableFuture<Void>();
		// Stored before the worker starts, so a caller that was waiting on the lock gets this same
		// future instead of starting a second install.
		installFuture = result;

		var worker = new Thread(() ->
		{
			try
			{
				// Checked on the worker so a tree that is already complete is never downloaded
				// again.
				if (!isInstalled())
				{
					doInstall();
				}
				result.complete(null);
			}
			catch (Throwable ex)
			{
				// Catching Throwable means the future always completes, so code waiting on it does
				// not hang on an unexpected error.
				result.completeExceptionally(ex);
			}
		}, "reverie-chromium-install");
		// A daemon thread does not keep the JVM running at exit while a download is still in
		// progress.
		worker.setDaemon(true);
		worker.start();
		return result;
	}

	/** What an in-flight install is currently doing, read by the UI for its progress text. */
	enum InstallStage
	{
		DOWNLOADING,
		EXTRACTING
	}

	InstallStage getStage()
	{
		return stage;
	}

	/** Download progress in percent, or -1 while it is unknown. */
	int getProgressPercent()
	{
		return progressPercent;
	}

	/** Requests that the download stops at its next block read. */
	void close()
	{
		// Only the download loop reads this flag, so once extraction has begun the install runs to
		// its end.
		cancelled = true;
	}

	private void doInstall() throws IOException
	{
		EnumPlatform platform;
		try
		{
			platform = EnumPlatform.getCurrentPlatform();
		}
		catch (UnsupportedPlatformException ex)
		{
			throw new SignInException(
					"The sign-in browser is not available for this computer",
					false);
		}

		var tag = CefBuildInfo.fromClasspath().getReleaseTag();
		var properties = loadPinnedHashes();
		// The pinned file names the release its hashes belong to; if the classpath's JCEF tag
		// differs, installation stops before anything is downloaded.
		if (!tag.equals(properties.getProperty("tag")))
		{
			throw new IOException("Pinned Chromium hashes are for another JCEF release");
		}
		// Keyed by JCEF platform identifier; a platform with no entry is reported as unavailable
		// instead of being downloaded unchecked.
		var sha256 = properties.getProperty(platform.getIdentifier());
		if (sha256 == null)
		{
			throw new SignInException(
					"The sign-in browser is not available for " + platform.getIdentifier(),
					false);
		}

		var parent = installPath.toAbsolutePath().getParent();
		Files.createDirectories(parent);
		// Both work paths sit beside installPath, e.g. a target named chromium gives
		// chromium.download and chromium.installing, so the final move stays within one directory.
		var jarPath = parent.resolve(installPath.getFileName() + ".download");
		var extractionPath = parent.resolve(installPath.getFileName() + ".installing");

		try
		{
			AuthLog.log("Downloading Chromium for " + platform.getIdentifier());
			downloadFromMirrors(platform.getIdentifier(), tag, sha256, jarPath);

			AuthLog.log("Unpacking Chromium");
			stage = InstallStage.EXTRACTING;
			// Clears any staging tree left by an earlier run that stopped part way.
			deleteRecursively(extractionPath);
			Files.createDirectories(extractionPath);
			try (var inputStream = new ZipInputStream(Files.newInputStream(jarPath)))
			{
				ZipEntry entry;
				// Skips entries up to the first name ending in .tar.gz; breaking out leaves the
				// zip stream positioned at that entry's data, which the extractor then reads
				// directly.
				while ((entry = inputStream.getNextEntry()) != null)
				{
					if (entry.getName().endsWith(".tar.gz"))
					{
						break;
					}
				}
				// A null entry means the loop ran off the end of the jar without finding an
				// archive.
				if (entry == null)
				{
					throw new IOException("The Chromium download has no archive in it");
				}
				TarGzExtractor.extractTarGZ(extractionPath.toFile(), inputStream);
			}

			if (platform.getOs().isMacOSX())
			{
				// Remove macOS quarantine attributes from the extracted tree.
				UnquarantineUtil.unquarantine(extractionPath.toFile());
			}
			// The marker is made inside the staging tree, and the old installPath is deleted just
			// before the move, so the directory is replaced as a whole with the marker already in
			// it.
			Files.createFile(extractionPath.resolve("install.lock"));
			deleteRecursively(installPath);
			Files.move(extractionPath, installPath);
			AuthLog.log("Chromium installed");
		}
		finally
		{
			// Runs after success or failure: the jar is always removed, and after a successful
			// move the staging path no longer exists, so deleteRecursively returns at once.
			Files.deleteIfExists(jarPath);
			deleteRecursively(extractionPath);
		}
	}

	private void downloadFromMirrors(String platform, String tag, String expectedSha256,
									 Path jarPath)
			throws IOException
	{
		IOException lastException = null;
		for (var template : mirrorUrls)
		{
			// Plus signs in the tag are percent-encoded, e.g. a tag a+b becomes a%2Bb in the URL;
			// the build metadata is read again for every mirror.
			var url = template.replace("{platform}", platform)
					.replace("{tag}", tag.replace("+", "%2B"))
					.replace("{mvn_version}", readJcefVersion());
			try
			{
				// Each attempt overwrites jarPath from the start, so bytes from a mismatched
				// mirror never mix with the next one.
				var actualSha256 = downloadAndHash(url, jarPath);
				if (actualSha256.equalsIgnoreCase(expectedSha256))
				{
					return;
				}
				AuthLog.log("Chromium download from a mirror did not match its pinned hash");
				lastException = new IOException("The Chromium download did not match its expected hash");
			}
			catch (IOException ex)
			{
				// A stopped download is passed straight up instead of moving on to the next
				// mirror; a timeout, also an InterruptedIOException, moves on like other failures.
				if (ex instanceof InterruptedIOException && !(ex instanceof SocketTimeoutException))
				{
					throw ex;
				}
				// Only the exception's class name is logged before the next mirror is tried.
				AuthLog.log("Chromium mirror failed: " + ex.getClass().getSimpleName());
				lastException = ex;
			}
		}
		// Reached only when every mirror failed or mismatched; the cause is the error from the
		// last attempt.
		throw new IOException("Could not download the sign-in browser", lastException);
	}

	/**
	 * Streams the jar to disk, hashing on the fly, and returns its SHA-256 in hex.
	 */
	private String downloadAndHash(String url, Path jarPath) throws IOException
	{
		stage = InstallStage.DOWNLOADING;
		// Reset for each mirror attempt so the UI does not show a previous mirror's percentage.
		progressPercent = -1;
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IOException(ex);
		}
		try (var response = httpClient.newCall(new Request.Builder().url(url).build()).execute())
		{
			var body = response.body();
			// A non-2xx status or a missing body throws a plain IOException, which the mirror loop
			// catches and records.
			if (!response.isSuccessful() || body == null)
			{
				throw new IOException("HTTP " + response.code());
			}
			var totalBytes = body.contentLength();
			long downloadedBytes = 0;
			var buffer = new byte[65536];
			try (var in = body.byteStream();
				 OutputStream out = Files.newOutputStream(jarPath))
			{
				int read;
				while ((read = in.read(buffer)) > 0)
				{
					// Checked after each read, so a stop requested through close takes effect
					// within one 64 KiB block.
					if (cancelled)
					{
						throw new InterruptedIOException("Chromium download stopped");
					}
					out.write(buffer, 0, read);
					digest.update(buffer, 0, read);
					downloadedBytes += read;
					if (totalBytes > 0)
					{
						// Long arithmetic avoids overflow, e.g. 30,000,000 of 120,000,000 bytes
						// gives 25; without a content length the value stays -1.
						progressPercent = (int) (downloadedBytes * 100 / totalBytes);
					}
				}
			}
		}

		var hash = new StringBuilder();
		// Each of the 32 digest bytes becomes two lowercase hex digits, which downloadFromMirrors
		// compares case-insensitively with the pinned value.
		for (var b : digest.digest())
		{
			hash.append(String.format("%02x", b));
		}
		return hash.toString();
	}

	private static Properties loadPinnedHashes() throws IOException
	{
		// Loaded from the classpath root; the tag property and one hash property per platform
		// identifier are what doInstall reads.
		try (var in = ChromiumInstaller.class.getResourceAsStream("/chromium-natives.properties"))
		{
			if (in == null)
			{
				throw new IOException("The launcher has no pinned Chromium hashes");
			}
			var properties = new Properties();
			properties.load(in);
			return properties;
		}
	}

	private static String readJcefVersion() throws IOException
	{
		try (var in = CefBuildInfo.class.getResourceAsStream("/jcefmaven_build_meta.json"))
		{
			if (in == null)
			{
				throw new IOException("jcefmaven_build_meta.json not found");
			}
			var json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject();
			// The version field is used only for the {mvn_version} part of the second mirror URL.
			return json.get("version").getAsString();
		}
	}

	private static void deleteRecursively(Path path) throws IOException
	{
		if (!Files.exists(path))
		{
			return;
		}
		try (var walk = Files.walk(path))
		{
			// Reverse name order puts every child before its parent, so each directory is already
			// empty when it is deleted.
			for (var p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator)
			{
				Files.delete(p);
			}
		}
	}
}
