/*
 * Checks ProfileRepository's proxy list and per-account proxy assignments kept in the settings
 * directory: how import parses and counts lines, that preview writes nothing, that data survives a
 * new instance, that removals clear the assignments pointing at them, and that a damaged
 * proxies.json is an IOException.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileRepositoryTest {
    @TempDir
    Path settings;

    private final ProxyEndpoint first = ProxyEndpoint.parse("10.0.0.1:1080");
    /**
     * A five-field line with user and password parses, and import must produce an equal endpoint.
     */
    private final ProxyEndpoint second = ProxyEndpoint.parse("proxy.example:1081:user:pa:ss");

    @Test
    void importAddsEachNewProxyOnceAndPreviewWritesNothing() throws IOException {
        ProfileRepository repository = new ProfileRepository(settings);
        String text = "\uFEFF10.0.0.1:1080\r\n\n  proxy.example:1081:user:pa:ss \nnot a proxy\n10.0.0.1:1080\n";

        assertEquals(new ProfileRepository.ProxyImportResult(2, 1, List.of("not a proxy")), repository.previewImport(text));
        assertEquals(List.of(), repository.listProxies());

        repository.importProxies(text);
        // A fresh instance reads the file back in import order.
        assertEquals(List.of(first, second), new ProfileRepository(settings).listProxies());
        // After the import all three valid lines are already known, so preview reports (0, 3,
        // ...).
        assertEquals(new ProfileRepository.ProxyImportResult(0, 3, List.of("not a proxy")), repository.previewImport(text));
    }

    @Test
    void accountsLaunchWithoutAProxyOnceItIsRemoved() throws IOException {
        ProfileRepository repository = new ProfileRepository(settings);
        repository.importProxies("10.0.0.1:1080\nproxy.example:1081:user:pa:ss");
        repository.setProxy("alice", first);
        repository.setProxy("bob", first);
        repository.setProxy("carol", second);
        assertEquals(first, repository.getProxy("alice"));
        assertEquals(2, repository.countAccountsUsing(first));

        // Removing a proxy also clears every account assigned to it, while carol keeps second.
        repository.removeProxy(first);
        assertEquals(List.of(second), repository.listProxies());
        assertNull(repository.getProxy("alice"));
        assertNull(repository.getProxy("bob"));
        assertEquals(second, repository.getProxy("carol"));

        // Assigning null, removing the profile and removing every proxy each leave getProxy
        // returning null.
        repository.setProxy("carol", null);
        assertNull(repository.getProxy("carol"));
        repository.setProxy("dave", second);
        repository.removeProfile("dave");
        assertNull(repository.getProxy("dave"));

        repository.setProxy("erin", second);
        repository.removeAllProxies();
        assertEquals(List.of(), repository.listProxies());
        assertNull(repository.getProxy("erin"));
    }

    @Test
    void aDamagedFileIsAnIOException() throws IOException {
        // An entry without a port and invalid JSON both surface as IOException, through
        // listProxies and getProxy respectively.
        Files.writeString(settings.resolve("proxies.json"), "{\"proxies\":[\"no port\"]}");
        assertThrows(IOException.class, () -> new ProfileRepository(settings).listProxies());
        Files.writeString(settings.resolve("proxies.json"), "{");
        assertThrows(IOException.class, () -> new ProfileRepository(settings).getProxy("alice"));
    }
}
