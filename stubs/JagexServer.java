/*
 * Stand-in for Jagex's hosts, for trying the launcher on this machine: the account service
 * (account.jagex.com: OAuth authorize with a login page and a consent page, token endpoint, JWKS),
 * the game-session service (auth.runescape.com/game-session/v1) and the character page
 * (account.runescape.com/en-GB/game). One HTTPS server answers for the three names, which reach it
 * through a hosts file. The login asks for a name only: each name is one account whose subject,
 * nickname and characters the stand-in keeps in its state file, with the game sessions and browser
 * sessions it handed out. Identity tokens are RS256, signed with a key made at start. A client that
 * asks the authorize endpoint for an id_token is a consent client, and only its tokens buy a game
 * session. The character page learns the account from the account.jagex.com session through a
 * one-time ticket.
 * Usage: java -cp reverie-launcher.jar stubs/JagexServer.java <port> <keystore.p12> <state file>
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class JagexServer {
    private static final String ISSUER = "https://account.jagex.com/";
    private static final String GAME_PAGE = "https://account.runescape.com/en-GB/game";
    private static final SecureRandom random = new SecureRandom();
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /** What the state file keeps. */
    private static final class State {
        Map<String, Account> accounts = new LinkedHashMap<>();
        Map<String, String> gameSessions = new HashMap<>();
        Map<String, String> browserSessions = new HashMap<>();
    }

    private static final class Account {
        String subject;
        String nickname;
        List<Map<String, String>> characters = new ArrayList<>();
    }

    /** An authorization code waiting for its exchange. */
    private record Code(String clientId, String redirectUri, String challenge, String subject, long expiresAt) {
    }

    private final Path stateFile;
    private final State state;
    private final KeyPair key;
    private final String keyId = token(8);
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Set<String> consentClients = new HashSet<>();

    private JagexServer(Path stateFile) throws IOException, GeneralSecurityException {
        this.stateFile = stateFile;
        this.state = Files.isRegularFile(stateFile) ? gson.fromJson(Files.readString(stateFile), State.class) : new State();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.key = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        JagexServer jagex = new JagexServer(Path.of(args[2]));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            try (exchange) {
                jagex.handle(exchange);
            } catch (RuntimeException | IOException | GeneralSecurityException error) {
                error.printStackTrace();
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.out.println("Jagex stand-in on https://127.0.0.1:" + args[0] + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + host + path);
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        switch (host + path) {
            case "account.jagex.com/oauth2/auth" -> authorize(exchange, query);
            case "account.jagex.com/oauth2/login" -> login(exchange, decode(body(exchange)));
            case "account.jagex.com/oauth2/consent" -> consent(exchange, decode(decode(body(exchange)).get("query")));
            case "account.jagex.com/oauth2/token" -> exchangeCode(exchange, decode(body(exchange)));
            case "account.jagex.com/.well-known/jwks.json" -> send(exchange, 200, "application/json", jwks());
            case "account.jagex.com/oauth2/sso" -> sso(exchange);
            case "auth.runescape.com/game-session/v1/sessions" -> createSession(exchange);
            case "auth.runescape.com/game-session/v1/accounts" -> listCharacters(exchange);
            case "account.runescape.com/en-GB/game" -> gamePage(exchange);
            case "account.runescape.com/en-GB/game/sso" -> gameSso(exchange, query);
            case "account.runescape.com/en-GB/game/create" -> createCharacter(exchange);
            default -> page(exchange, 404, "Not found", "<p>Nothing here.");
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException, GeneralSecurityException {
        String type = query.getOrDefault("response_type", "");
        if (query.get("client_id") == null || query.get("redirect_uri") == null || query.get("state") == null) {
            page(exchange, 400, "Sign-in error", "<p>The sign-in request is missing its client, redirect or state.");
        } else if (type.contains("id_token")) {
            Account account = accountOf(verify(query.get("id_token_hint")));
            if (account == null || query.get("nonce") == null) {
                page(exchange, 400, "Sign-in error", "<p>The consent request needs a valid id_token_hint and a nonce.");
                return;
            }
            page(exchange, 200, "Allow access", "<p>Allow the launcher to play as <b>" + html(account.nickname)
                    + "</b>?<form method=post action=/oauth2/consent>" + hidden("query", encode(query))
                    + "<button>Allow</button></form>");
        } else if (!type.equals("code") || query.get("code_challenge") == null
                || !"S256".equals(query.get("code_challenge_method"))) {
            page(exchange, 400, "Sign-in error", "<p>Only the code flow with an S256 code challenge is served.");
        } else {
            String subject = "login".equals(query.get("prompt")) ? null : sessionSubject(exchange, "jx_session");
            if (subject == null) {
                query.remove("prompt");
                page(exchange, 200, "Sign in", "<form method=post action=/oauth2/login>" + hidden("query", encode(query))
                        + "<label>Name <input name=name autofocus></label> <button>Sign in</button></form>");
                return;
            }
            String code = token(24);
            codes.put(code, new Code(query.get("client_id"), query.get("redirect_uri"), query.get("code_challenge"),
                    subject, System.currentTimeMillis() + 120_000));
            redirect(exchange, query.get("redirect_uri") + "?code=" + code + "&state=" + url(query.get("state")), null);
        }
    }

    /** The name is the account: a new name makes a new account with no characters. */
    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String name = form.getOrDefault("name", "").trim();
        if (name.isEmpty()) {
            redirect(exchange, "/oauth2/auth?" + form.get("query"), null);
            return;
        }
        Account account = state.accounts.computeIfAbsent(name.toLowerCase(), ignored -> {
            Account created = new Account();
            created.subject = token(12);
            created.nickname = name;
            return created;
        });
        String session = token(24);
        state.browserSessions.put(session, account.subject);
        save();
        redirect(exchange, "/oauth2/auth?" + form.get("query"), "jx_session=" + session);
    }

    private void consent(HttpExchange exchange, Map<String, String> query) throws IOException, GeneralSecurityException {
        Account account = accountOf(verify(query.get("id_token_hint")));
        if (account == null || query.get("nonce") == null) {
            page(exchange, 400, "Sign-in error", "<p>The consent request expired. Start the sign-in again.");
            return;
        }
        consentClients.add(query.get("client_id"));
        String idToken = idToken(account, query.get("client_id"), query.get("nonce"));
        // The code in this fragment is made fresh and never stored in codes, so the token endpoint
        // answers invalid_grant for it. In OpenID Connect's hybrid flow, by contrast, a code
        // issued beside an ID token can be exchanged for tokens.
        redirect(exchange, query.get("redirect_uri") + "#id_token=" + idToken + "&code=" + token(24)
                + "&state=" + url(query.get("state")), null);
    }

    private void exchangeCode(HttpExchange exchange, Map<String, String> form) throws IOException, GeneralSecurityException {
        Code code = codes.remove(form.getOrDefault("code", ""));
        String verifier = form.getOrDefault("code_verifier", "");
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        if (code == null || code.expiresAt < System.currentTimeMillis() || !code.challenge.equals(challenge)
                || !code.clientId.equals(form.get("client_id")) || !code.redirectUri.equals(form.get("redirect_uri"))
                || !"authorization_code".equals(form.get("grant_type"))) {
            // Every failure, a wrong grant_type included, answers invalid_grant here. RFC 6749 has
            // a token endpoint answer unsupported_grant_type for a grant type it does not serve.
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("access_token", token(32));
        // A nonce sent to the authorize endpoint in the code flow is not kept in Code, so this ID
        // token never carries one. OpenID Connect has the ID token from a code exchange carry the
        // nonce of its authorization request.
        body.addProperty("id_token", idToken(accountBySubject(code.subject), code.clientId, null));
        body.addProperty("token_type", "Bearer");
        body.addProperty("expires_in", 3600);
        send(exchange, 200, "application/json", body.toString());
    }

    /** Hands the account.jagex.com session to the character page as a one-time ticket. */
    private void sso(HttpExchange exchange) throws IOException {
        String subject = sessionSubject(exchange, "jx_session");
        if (subject == null) {
            page(exchange, 401, "Not signed in", "<p>Sign in to your Jagex account first.");
            return;
        }
        String ticket = token(24);
        tickets.put(ticket, subject);
        redirect(exchange, GAME_PAGE + "/sso?ticket=" + ticket, null);
    }

    private void createSession(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String idToken;
        try {
            idToken = JsonParser.parseString(body(exchange)).getAsJsonObject().get("idToken").getAsString();
        } catch (RuntimeException unreadable) {
            idToken = null;
        }
        JsonObject claims = verify(idToken);
        Account account = accountOf(claims);
        if (account == null || !consentClients.contains(claims.get("aud").getAsString())) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        String sessionId = token(24);
        state.gameSessions.put(sessionId, account.subject);
        save();
        System.out.println("Game session " + sessionId + " created for " + account.nickname);
        send(exchange, 200, "application/json", "{\"sessionId\":\"" + sessionId + "\"}");
    }

    private void listCharacters(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String subject = authorization.startsWith("Bearer ") ? state.gameSessions.get(authorization.substring(7)) : null;
        if (subject == null) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_session\"}");
            return;
        }
        JsonArray list = new JsonArray();
        for (Map<String, String> character : accountBySubject(subject).characters) {
            list.add(gson.toJsonTree(character));
        }
        send(exchange, 200, "application/json", list.toString());
    }

    private void gamePage(HttpExchange exchange) throws IOException {
        String subject = sessionSubject(exchange, "rs_session");
        if (subject == null) {
            redirect(exchange, "https://account.jagex.com/oauth2/sso", null);
            return;
        }
        Account account = accountBySubject(subject);
        StringBuilder list = new StringBuilder("<ul>");
        for (Map<String, String> character : account.characters) {
            String name = character.get("displayName");
            list.append("<li>").append(character.get("accountId")).append(": ")
                    .append(name == null ? "new character, no name yet" : html(name));
        }
        page(exchange, 200, "Your characters", "<p>Signed in as <b>" + html(account.nickname) + "</b>." + list
                + "</ul><form method=post action=/en-GB/game/create><button>Create a character</button></form>"
                + "<p>Close this window to return to the launcher.");
    }

    private void gameSso(HttpExchange exchange, Map<String, String> query) throws IOException {
        String subject = tickets.remove(query.getOrDefault("ticket", ""));
        if (subject == null) {
            page(exchange, 400, "Sign-in error", "<p>That sign-in link was already used.");
            return;
        }
        String session = token(24);
        state.browserSessions.put(session, subject);
        save();
        redirect(exchange, GAME_PAGE, "rs_session=" + session);
    }

    /** A new character has a new all-digit account ID and no name yet. */
    private void createCharacter(HttpExchange exchange) throws IOException {
        String subject = sessionSubject(exchange, "rs_session");
        if (subject != null) {
            Set<String> taken = new HashSet<>();
            state.accounts.values().forEach(account -> account.characters.forEach(c -> taken.add(c.get("accountId"))));
            String accountId;
            do {
                accountId = Integer.toString(100_000_000 + random.nextInt(900_000_000));
            } while (taken.contains(accountId));
            Map<String, String> character = new HashMap<>();
            character.put("accountId", accountId);
            accountBySubject(subject).characters.add(character);
            save();
        }
        redirect(exchange, GAME_PAGE, null);
    }

    private String idToken(Account account, String audience, String nonce) throws GeneralSecurityException {
        long now = Instant.now().getEpochSecond();
        JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        header.addProperty("typ", "JWT");
        header.addProperty("kid", keyId);
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", ISSUER);
        claims.addProperty("aud", audience);
        claims.addProperty("sub", account.subject);
        claims.addProperty("nickname", account.nickname);
        if (nonce != null) {
            claims.addProperty("nonce", nonce);
        }
        claims.addProperty("jti", token(16));
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + 3600);
        String input = base64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + base64(signature.sign());
    }

    /** The claims of a token this stand-in signed and that has not expired, else null. */
    private JsonObject verify(String token) throws GeneralSecurityException {
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key.getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            return claims.get("exp").getAsLong() > Instant.now().getEpochSecond() ? claims : null;
        } catch (RuntimeException | java.security.SignatureException malformed) {
            return null;
        }
    }

    private String jwks() {
        RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
        JsonObject jwk = new JsonObject();
        jwk.addProperty("kty", "RSA");
        jwk.addProperty("use", "sig");
        jwk.addProperty("alg", "RS256");
        jwk.addProperty("kid", keyId);
        jwk.addProperty("n", base64(unsigned(publicKey.getModulus())));
        jwk.addProperty("e", base64(unsigned(publicKey.getPublicExponent())));
        JsonArray keys = new JsonArray();
        keys.add(jwk);
        JsonObject set = new JsonObject();
        set.add("keys", keys);
        return set.toString();
    }

    private Account accountOf(JsonObject claims) {
        return claims == null ? null : accountBySubject(claims.get("sub").getAsString());
    }

    private Account accountBySubject(String subject) {
        return state.accounts.values().stream().filter(account -> account.subject.equals(subject)).findFirst().orElse(null);
    }

    private String sessionSubject(HttpExchange exchange, String cookieName) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith(cookieName + "=")) {
                    String subject = state.browserSessions.get(cookie.substring(cookieName.length() + 1));
                    if (subject != null && accountBySubject(subject) != null) {
                        return subject;
                    }
                }
            }
        }
        return null;
    }

    private void save() throws IOException {
        Files.writeString(stateFile, gson.toJson(state));
    }

    private static void redirect(HttpExchange exchange, String location, String cookie) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=2592000");
        }
        exchange.sendResponseHeaders(302, -1);
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", "<!doctype html><title>" + title + "</title>"
                + "<style>body{font:16px sans-serif;margin:3em}</style><h1>" + title + "</h1>" + body);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Form or query parameters; a missing text gives none. */
    private static Map<String, String> decode(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String encode(Map<String, String> values) {
        StringBuilder text = new StringBuilder();
        values.forEach((name, value) -> text.append(text.length() == 0 ? "" : "&").append(url(name)).append('=').append(url(value)));
        return text.toString();
    }

    private static String hidden(String name, String value) {
        return "<input type=hidden name=" + name + " value=\"" + html(value) + "\">";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String url(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return base64(value);
    }
}
