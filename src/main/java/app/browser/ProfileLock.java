/*
 * Finds the lowest-numbered lock file under cef/userdata in the profile directory that no other
 * process holds, locks it, and returns the matching numbered directory. This gives each concurrent
 * instance its own user-data directory.
 */
package app.browser;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** An exclusive lock on the first free numbered CEF user-data directory. */
final class ProfileLock {
    private final Path directory;
    private final FileLock lock;

    static ProfileLock acquire(Path profileDirectory) throws IOException {
        Path cefRoot = Files.createDirectories(profileDirectory.resolve("cef").resolve("userdata"));
        // The loop ends only on a successful lock or an exception. If 1.lock and 2.lock are held
        // by other processes, tryLock returns null for both and directory 3 is used.
        for (int index = 1;; index++) {
            FileChannel channel = FileChannel.open(
                    cefRoot.resolve(index + ".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (IOException | RuntimeException e) {
                channel.close();
                throw e;
            }
            // On success the channel stays open, since closing it would release the lock; the lock
            // field keeps it referenced for this object's life.
            if (lock != null) {
                Path directory = Files.createDirectories(cefRoot.resolve(Integer.toString(index)));
                return new ProfileLock(directory.toAbsolutePath(), lock);
            }
            channel.close();
        }
    }

    private ProfileLock(Path directory, FileLock lock) {
        this.directory = directory;
        this.lock = lock;
    }

    public Path getDirectory() {
        return directory;
    }

    /** Closes the lock file's channel, which releases the lock. */
    void release() {
        try {
            lock.channel().close();
        } catch (IOException ignored) {
            // The lock is released with the process anyway.
        }
    }
}
