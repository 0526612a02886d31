/*
 * Stand-in for the Reverie server (a sign-in service), for trying the launcher on this machine.
 * It serves the device-code sign-in that AuthClient runs (RFC 8628 errors authorization_pending
 * and slow_down), the session check, and the latest release of each artifact from a folder:
 * <releases>/<artifact>/<artifact>-<version>.jar, the newest file being the latest, its SHA-256
 * and size computed from the file. Opening the verification page approves the code for the user
 * this stand-in runs as. Access tokens are kept in a state file, so a saved launcher session
 * stays valid across restarts.
 * Usage: java -cp reverie-launcher.jar stubs/ReverieServer.java <port> <releases dir> <state file>
 */
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class ReverieServer {
    private static final int INTERVAL_SECONDS = 2;
    private static final SecureRandom random = new SecureRandom();
    private static final Gson gson = new Gson();

    /** A device code waiting for the user, and the token it became once approved. */
    private static final class DeviceCode {
        final String userCode;
        final long expiresAt = System.currentTimeMillis() + 600_000;
        long lastPoll;
        String accessToken;

        DeviceCode(String userCode) {
            this.userCode = userCode;
        }
    }

    private final Map<String, DeviceCode> deviceCodes = new HashMap<>();
    private final Map<String, Map<String, String>> users;
    private final Path releases;
    private final Path stateFile;

    private ReverieServer(Path releases, Path stateFile) throws IOException {
        this.releases = releases;
        this.stateFile = stateFile;
        this.users = Files.isRegularFile(stateFile)
                ? gson.fromJson(Files.readString(stateFile), new TypeToken<Map<String, Map<String, String>>>() {}.getType())
                : new HashMap<>();
    }

    public static void main(String[] args) throws IOException {
        ReverieServer server = new ReverieServer(Path.of(args[1]), Path.of(args[2]));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/", exchange -> {
            try (exchange) {
                server.handle(exchange);
            } catch (RuntimeException | IOException error) {
                error.printStackTrace();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("Reverie server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path);
        if (path.equals("/api/auth/device/code")) {
            // RFC 8628's suggested alphabet: consonants only, in two groups of four.
            StringBuilder userCode = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                userCode.append(i == 4 ? "-" : "").append("BCDFGHJKLMNPQRSTVWXZ".charAt(random.nextInt(20)));
            }
            String deviceCode = token(32);
            deviceCodes.put(deviceCode, new DeviceCode(userCode.toString()));
            JsonObject body = new JsonObject();
            body.addProperty("device_code", deviceCode);
            body.addProperty("user_code", userCode.toString());
            body.addProperty("verification_uri", "/device");
            body.addProperty("verification_uri_complete", "/device?user_code=" + userCode);
            body.addProperty("interval", INTERVAL_SECONDS);
            body.addProperty("expires_in", 600);
            send(exchange, 200, body);
        } else if (path.equals("/device")) {
            approve(exchange);
        } else if (path.equals("/api/auth/device/token")) {
            poll(exchange);
        } else if (path.equals("/api/auth/get-session")) {
            Map<String, String> user = userOf(exchange);
            JsonObject body = new JsonObject();
            body.add("user", gson.toJsonTree(user));
            send(exchange, user == null ? 401 : 200, user == null ? error("invalid_token") : body);
        } else if (path.startsWith("/api/releases/")) {
            release(exchange, path.substring("/api/releases/".length()).split("/"));
        } else {
            send(exchange, 404, error("not_found"));
        }
    }

    /** Opening the page approves the code for the user this stand-in runs as. */
    private void approve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String userCode = query == null ? "" : URLDecoder.decode(query.replaceFirst("^user_code=", ""), StandardCharsets.UTF_8);
        DeviceCode code = deviceCodes.values().stream()
                .filter(candidate -> candidate.userCode.equals(userCode) && candidate.accessToken == null).findFirst().orElse(null);
        String page;
        if (code == null || code.expiresAt < System.currentTimeMillis()) {
            page = "No sign-in is waiting for code " + userCode.replaceAll("[^A-Za-z0-9-]", "") + ".";
        } else {
            code.accessToken = token(32);
            String name = System.getProperty("user.name");
            users.put(code.accessToken, Map.of("id", "user-" + name, "email", name + "@localhost", "name", name));
            Files.writeString(stateFile, gson.toJson(users));
            page = "Reverie sign-in approved for " + name + ". You can return to the launcher.";
        }
        byte[] html = ("<!doctype html><title>Reverie sign-in</title><p>" + page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, html.length);
        exchange.getResponseBody().write(html);
    }

    private void poll(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        // Only device_code is read, from a JSON body, and no grant type or client is checked. RFC
        // 8628 has the token request carry the device-code grant type and the client's identifier.
        DeviceCode code = request.has("device_code") ? deviceCodes.get(request.get("device_code").getAsString()) : null;
        long now = System.currentTimeMillis();
        if (code == null) {
            send(exchange, 400, error("invalid_grant"));
        } else if (code.expiresAt < now) {
            send(exchange, 400, error("expired_token"));
        } else if (now - code.lastPoll < INTERVAL_SECONDS * 1000L) {
            code.lastPoll = now;
            send(exchange, 400, error("slow_down"));
        } else if (code.accessToken == null) {
            code.lastPoll = now;
            send(exchange, 400, error("authorization_pending"));
        } else {
            deviceCodes.values().remove(code);
            JsonObject body = new JsonObject();
            body.addProperty("access_token", code.accessToken);
            body.addProperty("token_type", "Bearer");
            send(exchange, 200, body);
        }
    }

    /** {artifact}/latest, or {artifact}/{version}/download. */
    private void release(HttpExchange exchange, String[] parts) throws IOException {
        if (userOf(exchange) == null) {
            send(exchange, 401, error("invalid_token"));
            return;
        }
        Path folder = releases.resolve(parts[0].replaceAll("[^A-Za-z0-9-]", ""));
        if (parts.length == 2 && parts[1].equals("latest") && Files.isDirectory(folder)) {
            Path latest;
            try (Stream<Path> files = Files.list(folder)) {
                latest = files.filter(file -> file.toString().endsWith(".jar"))
                        .max(Comparator.comparingLong(file -> file.toFile().lastModified())).orElse(null);
            }
            if (latest != null) {
                byte[] bytes = Files.readAllBytes(latest);
                String name = latest.getFileName().toString();
                String version = name.substring(parts[0].length() + 1, name.length() - ".jar".length());
                JsonObject body = new JsonObject();
                body.addProperty("version", version);
                body.addProperty("sha256", sha256(bytes));
                body.addProperty("size", bytes.length);
                body.addProperty("path", "/api/releases/" + parts[0] + "/" + version + "/download");
                send(exchange, 200, body);
                return;
            }
        }
        Path file = parts.length == 3 ? folder.resolve(parts[0] + "-" + parts[1].replaceAll("[^A-Za-z0-9._-]", "") + ".jar") : null;
        if (file == null || !parts[2].equals("download") || !Files.isRegularFile(file)) {
            send(exchange, 404, error("not_found"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
        exchange.sendResponseHeaders(200, Files.size(file));
        Files.copy(file, exchange.getResponseBody());
    }

    private Map<String, String> userOf(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization == null || !authorization.startsWith("Bearer ") ? null : users.get(authorization.substring(7));
    }

    private static JsonObject error(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
