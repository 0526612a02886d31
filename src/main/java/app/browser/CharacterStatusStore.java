/*
 * Reads a map of character statuses from character-status.json in the data directory. While
 * reading, it holds an exclusive lock on a separate lock file, so another process holding that
 * lock cannot be in the middle of a write. Gson fills Entry objects by reflection, and entries
 * without a status are dropped. Any read or parse failure logs a warning and yields an empty map.
 */
package app.browser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** Character statuses kept in a JSON file, guarded by a separate lock file. */
public final class CharacterStatusStore {
	private static final Logger log =
		Logger.getLogger(CharacterStatusStore.class.getName());
	/**
	 * A LinkedHashMap token, so the loaded map keeps the key order of the file.
	 */
	private static final Type mapType =
		new TypeToken<LinkedHashMap<String, Entry>>(){}.getType();

	public enum Status { ACTIVE, BANNED }

	@Getter
	@EqualsAndHashCode
	@ToString
	public static final class Entry {
		private Status status;
		private long seenAt;
		private String source;
		private String displayName;
	}

	private final Path statusFile;
	private final Path lockFile;
	private final Gson gson = new Gson();

	public CharacterStatusStore(Path dataDir) {
		statusFile = dataDir.resolve("character-status.json");
		lockFile = dataDir.resolve("character-status.lock");
	}

	/** Existing status file, read while holding an exclusive lock on the lock file. */
	public Map<String, Entry> load() {
		// Checked before locking, so a missing store neither creates the lock file nor waits for
		// the lock.
		if (!Files.exists(statusFile)) return Map.of();
		try (FileChannel channel = FileChannel.open(lockFile,
			StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FileLock ignored = channel.lock()) {
			return readStatuses();
		} catch (IOException e) {
			log.warning("Character statuses could not be read: " + e.getMessage());
			return Map.of();
		}
	}

	/**
	 * Returns 0 both when the file is missing and when its time cannot be read, so 0 means there
	 * is no readable file.
	 */
	public long lastModified() {
		try {
			return Files.exists(statusFile)
				? Files.getLastModifiedTime(statusFile).toMillis() : 0;
		} catch (IOException e) { return 0; }
	}

	private Map<String, Entry> readStatuses() throws IOException {
		// Checked again under the lock, because the file may have been removed after load's first
		// check.
		if (!Files.exists(statusFile)) return Map.of();
		try {
			Map<String, Entry> statuses = gson.fromJson(
				Files.readString(statusFile, StandardCharsets.UTF_8), mapType);
			// Gson yields null for an empty file.
			if (statuses == null) return Map.of();
			statuses.values().removeIf(entry -> entry == null || entry.getStatus() == null);
			return statuses;
		} catch (JsonParseException corruption) {
			// Rethrown as IOException so that load's single catch turns a damaged file into the
			// same empty result as an unreadable one.
			throw new IOException("character-status.json is damaged", corruption);
		}
	}
}
