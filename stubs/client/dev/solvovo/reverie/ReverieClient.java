/*
 * Stand-in for the Reverie game client (a host program), shipped as the Reverie server
 * stand-in's `client` release. ClientLauncher starts it in a child JVM, with its jar also as a
 * java agent. It prints what it was given, never the session token itself, and records the
 * character's status in character-status.json the way CharacterStatusStore reads it, holding
 * character-status.lock while it writes: BANNED when the character's ID is a line of the file
 * that REVERIE_STUB_BANS names, else ACTIVE, seen by a ban test for --ban-check runs and by its
 * client otherwise. Then it exits.
 */
package dev.solvovo.reverie;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

public final class ReverieClient {
    private ReverieClient() {
    }

    /** The real client instruments itself here; the stand-in has nothing to instrument. */
    public static void premain(String options, Instrumentation instrumentation) {
    }

    public static void main(String[] args) throws IOException {
        String session = System.getenv("REVERIE_JAGEX_SESSION");
        String proxy = System.getenv("REVERIE_PROXY");
        System.out.println("[Stand-in client] Options: " + String.join(" ", args));
        System.out.println("[Stand-in client] JVM options: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        System.out.println("[Stand-in client] Jagex session: "
                + (session == null ? "none" : "given in the environment (" + session.length() + " characters)"));
        System.out.println("[Stand-in client] Proxy: "
                + (proxy == null ? "none" : proxy.replaceFirst("^([^:]+:[^:]+):.+$", "$1 with login")));
        String character = value(args, "--character=");
        if (character != null) {
            String status = banned(character) ? "BANNED" : "ACTIVE";
            record(character, value(args, "--display-name="), status, List.of(args).contains("--ban-check") ? "test" : "client");
            System.out.println("[Stand-in client] Character " + character + " logged in: " + status);
        }
    }

    private static boolean banned(String character) throws IOException {
        String bans = System.getenv("REVERIE_STUB_BANS");
        return bans != null && Files.isRegularFile(Path.of(bans))
                && Files.readAllLines(Path.of(bans)).stream().map(String::trim).anyMatch(character::equals);
    }

    private static void record(String character, String displayName, String status, String source) throws IOException {
        // The launcher starts clients in ~/.reverie/script-data, so the status file is one level up.
        Path dataDir = Path.of("").toAbsolutePath().getParent();
        Path file = dataDir.resolve("character-status.json");
        try (FileChannel channel = FileChannel.open(dataDir.resolve("character-status.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            JsonObject statuses = new JsonObject();
            if (Files.isRegularFile(file)) {
                try {
                    statuses = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                } catch (RuntimeException damaged) {
                    System.out.println("[Stand-in client] Replacing a damaged status file");
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("status", status);
            entry.addProperty("seenAt", System.currentTimeMillis());
            entry.addProperty("source", source);
            entry.addProperty("displayName", displayName);
            statuses.add(character, entry);
            Path temporary = dataDir.resolve("character-status.json.tmp");
            Files.writeString(temporary, statuses.toString());
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private static String value(String[] args, String prefix) {
        for (String arg : args) {
            if (arg.startsWith(prefix)) {
                return arg.substring(prefix.length());
            }
        }
        return null;
    }
}
