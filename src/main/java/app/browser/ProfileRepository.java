/*
 * The saved proxy list and the proxy each account launches through, kept in one JSON file in the
 * settings directory. Every call reads the file again and every change writes it whole through a
 * temporary file, so the proxy panel, the account panel and the account service always see the
 * same list. Proxies are kept in their full ip:port:username:password form and accounts are keyed
 * by subject; an account whose proxy is removed launches without one.
 */
package app.browser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Saved proxies and the proxy chosen for each account. */
public final class ProfileRepository {
    private final Path file;
    private final Gson gson = new Gson();

    public ProfileRepository(Path settingsDirectory) {
        this.file = settingsDirectory.resolve("proxies.json");
    }

    /** What an import adds, what it already had and the lines that are not proxies. */
    public record ProxyImportResult(int newCount, int duplicateCount, List<String> invalidLines) {
    }

    /** The file's content. */
    private static final class Profiles {
        List<String> proxies = new ArrayList<>();
        Map<String, String> accounts = new LinkedHashMap<>();
    }

    public synchronized List<ProxyEndpoint> listProxies() throws IOException {
        List<ProxyEndpoint> endpoints = new ArrayList<>();
        for (String proxy : read().proxies) {
            endpoints.add(endpoint(proxy));
        }
        return endpoints;
    }

    /** What importProxies would do with this text; nothing is written. */
    public synchronized ProxyImportResult previewImport(String text) throws IOException {
        return merge(read(), text);
    }

    /** Adds each new proxy in the text, one per line; blank lines are skipped. */
    public synchronized ProxyImportResult importProxies(String text) throws IOException {
        Profiles profiles = read();
        ProxyImportResult result = merge(profiles, text);
        write(profiles);
        return result;
    }

    public synchronized void removeProxy(ProxyEndpoint endpoint) throws IOException {
        Profiles profiles = read();
        profiles.proxies.remove(endpoint.toFullString());
        profiles.accounts.values().removeIf(endpoint.toFullString()::equals);
        write(profiles);
    }

    public synchronized void removeAllProxies() throws IOException {
        Profiles profiles = read();
        profiles.accounts.values().removeAll(profiles.proxies);
        profiles.proxies.clear();
        write(profiles);
    }

    public synchronized int countAccountsUsing(ProxyEndpoint endpoint) throws IOException {
        return (int) read().accounts.values().stream().filter(endpoint.toFullString()::equals).count();
    }

    /** Forgets the proxy choice of a removed account. */
    public synchronized void removeProfile(String subject) throws IOException {
        Profiles profiles = read();
        if (profiles.accounts.remove(subject) != null) {
            write(profiles);
        }
    }

    /** The proxy the account launches through, or null for none. */
    public synchronized ProxyEndpoint getProxy(String subject) throws IOException {
        String proxy = read().accounts.get(subject);
        return proxy == null ? null : endpoint(proxy);
    }

    /** Sets the proxy the account launches through; null means none. */
    public synchronized void setProxy(String subject, ProxyEndpoint proxy) throws IOException {
        Profiles profiles = read();
        if (proxy == null) {
            profiles.accounts.remove(subject);
        } else {
            profiles.accounts.put(subject, proxy.toFullString());
        }
        write(profiles);
    }

    private static ProxyImportResult merge(Profiles profiles, String text) {
        int added = 0;
        int duplicates = 0;
        List<String> invalid = new ArrayList<>();
        for (String line : text.split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            String proxy;
            try {
                proxy = ProxyEndpoint.parse(line).toFullString();
            } catch (IllegalArgumentException notAProxy) {
                invalid.add(line.trim());
                continue;
            }
            if (profiles.proxies.contains(proxy)) {
                duplicates++;
            } else {
                profiles.proxies.add(proxy);
                added++;
            }
        }
        return new ProxyImportResult(added, duplicates, List.copyOf(invalid));
    }

    private static ProxyEndpoint endpoint(String proxy) throws IOException {
        try {
            return ProxyEndpoint.parse(proxy);
        } catch (IllegalArgumentException damaged) {
            throw new IOException("The saved proxy list holds a damaged entry", damaged);
        }
    }

    private Profiles read() throws IOException {
        if (!Files.isRegularFile(file)) {
            return new Profiles();
        }
        try {
            Profiles profiles = gson.fromJson(Files.readString(file, StandardCharsets.UTF_8), Profiles.class);
            return profiles == null ? new Profiles() : profiles;
        } catch (JsonParseException damaged) {
            throw new IOException("The saved proxy list could not be read", damaged);
        }
    }

    private void write(Profiles profiles) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = Files.createTempFile(file.getParent(), "proxies", ".tmp");
        try {
            Files.writeString(temporary, gson.toJson(profiles), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
