/*
 * Keeps one release artifact of the Reverie server installed in a directory. update asks the
 * server for the artifact's latest release, downloads it unless that version is already
 * installed, checks its SHA-256 against the one the server published and moves it into place
 * beside a file naming the installed version. When the server can't be asked, an installed
 * version is used as it is; with none installed the failure goes up.
 */
package app.browser;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.Value;

/** Downloads and checks the latest release of a Reverie artifact. */
public final class ClientUpdater {
    private final AuthClient authClient;
    private final Path installDir;

    public ClientUpdater(AuthClient authClient, Path installDir) {
        this.authClient = authClient;
        this.installDir = installDir;
    }

    public UpdateResult update(String artifact) throws IOException {
        Path versionFile = installDir.resolve(artifact + ".version");
        String installed = Files.isRegularFile(versionFile)
                ? Files.readString(versionFile, StandardCharsets.UTF_8).trim() : null;
        JsonObject release;
        try {
            release = authClient.getJson("/api/releases/" + artifact + "/latest");
        } catch (IOException unreachable) {
            if (installed == null || !Files.isRegularFile(jarOf(artifact, installed))) {
                throw unreachable;
            }
            return new UpdateResult(installed, jarOf(artifact, installed), false, true);
        }
        String version;
        String sha256;
        String path;
        long size;
        try {
            version = release.get("version").getAsString();
            sha256 = release.get("sha256").getAsString();
            path = release.get("path").getAsString();
            size = release.get("size").getAsLong();
        } catch (RuntimeException incomplete) {
            throw new IOException("The server's " + artifact + " release is incomplete", incomplete);
        }
        // The version names the jar file, so it may not reach outside the install directory.
        if (!version.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
            throw new IOException("The server's " + artifact + " release has an invalid version");
        }
        Path jar = jarOf(artifact, version);
        if (version.equals(installed) && Files.isRegularFile(jar)) {
            return new UpdateResult(version, jar, false, false);
        }
        Files.createDirectories(installDir);
        Path partial = jar.resolveSibling(jar.getFileName() + ".part");
        try {
            String actual = authClient.download(path, partial, size);
            if (!actual.equalsIgnoreCase(sha256)) {
                throw new IOException("The downloaded " + artifact + " " + version + " does not match its published SHA-256");
            }
            Files.move(partial, jar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(partial);
        }
        Files.writeString(versionFile, version, StandardCharsets.UTF_8);
        return new UpdateResult(version, jar, true, false);
    }

    private Path jarOf(String artifact, String version) {
        return installDir.resolve(artifact + "-" + version + ".jar");
    }

    /** The installed version and its jar, whether it was just downloaded, and whether the server was unreachable. */
    @Value
    public static class UpdateResult {
        String version;
        Path jar;
        boolean updated;
        boolean offline;
    }
}
