/*
 * Every message passes through scrub before it reaches standard output, so even logValue's
 * toString output is redacted. logRedacted and logHttpFailure go further and log only a length or
 * fingerprint, never the value itself. Each line carries a timestamp and the thread name, so work
 * on the account worker can be told apart from work on other threads.
 */
package app.browser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.regex.Pattern;

/**
 * Account-flow logging to standard output. Failures include the exception type, its
 * message and the stack trace. Every message, failure message and stack trace first passes
 * through {@link #scrub}, which redacts sensitive headers, URL query strings and fragments,
 * Jagex links, and anything shaped like a JWT.
 */
final class AuthLog {

    // Query strings and fragments are redacted; the scheme, host and path are kept.
    private static final Pattern urlPattern =
            Pattern.compile("((?:https?|wss?)://[^\\s?#\"'<>]*)[?#][^\\s\"'<>]*");
    /**
     * Covers links in the scheme this pattern names, which carry no query string for urlPattern to
     * catch.
     */
    private static final Pattern jagexLinkPattern = Pattern.compile("jagex:[^\\s\"'<>]+");
    /**
     * Case-insensitive and multiline, so a header anywhere in a multi-line text, such as "Cookie:
     * a=b", keeps its name and colon and becomes "Cookie: <redacted>".
     */
    private static final Pattern headerPattern = Pattern.compile(
            "(?im)^(\\s*(?:authorization|proxy-authorization|cookie|set-cookie)\\s*:).*$");
    /**
     * Three base64url segments joined by dots; the third may be empty or absent, so unsigned and
     * two-part tokens are redacted too.
     */
    private static final Pattern tokenPattern = Pattern.compile(
            "eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+(?:\\.[A-Za-z0-9_-]*)?");

    static void log(String message) {
        System.out.println("[Reverie Auth] " + Instant.now() + " ["
                + Thread.currentThread().getName() + "] " + scrub(message));
    }

    /** Records the exception type, scrubbed message and scrubbed stack trace for a failure. */
    static void logFailure(String operation, Throwable failure) {
        log(operation + " failed (" + (failure == null ? "unknown" : failure.getClass().getSimpleName()) + ")");
        if (failure != null) {
            // A null message is logged as "null" by scrub.
            System.out.println("[Reverie Auth] failure message: " + scrub(failure.getMessage()));
            StringWriter stack = new StringWriter();
            failure.printStackTrace(new PrintWriter(stack));
            System.out.println(scrub(stack.toString().stripTrailing()));
            System.out.println("[Reverie Auth] end of failure stack trace");
        }
    }

    /** An error response body is logged for its size only. */
    static void logHttpFailure(String operation, int statusCode, String body) {
        // A null body logs "none".
        log(operation + " HTTP " + statusCode + " response body: "
                + (body == null ? "none" : body.length() + " chars (not logged)"));
    }

    /** Logs a value only as its length and a short SHA-256 fingerprint. */
    static void logRedacted(String label, String value) {
        log(label + ": " + fingerprint(value));
    }

    static void logValue(String label, Object value) {
        log(label + "=" + value);
    }

    /**
     * Takes the first 6 bytes of the digest as 12 hex characters, so equal values can be matched
     * across log lines without being shown; for "abc" it prints length=3 and those 12 characters.
     */
    static String fingerprint(String value) {
        if (value == null) return "<null>";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(12);
            for (int i = 0; i < 6; i++) hex.append(String.format("%02x", digest[i] & 0xFF));
            return "<redacted length=" + value.length() + " sha256=" + hex + ">";
        } catch (NoSuchAlgorithmException impossible) {
            return "<redacted length=" + value.length() + ">";
        }
    }

    static String scrub(String text) {
        if (text == null) return "null";
        String scrubbed = headerPattern.matcher(text).replaceAll("$1 <redacted>");
        scrubbed = jagexLinkPattern.matcher(scrubbed).replaceAll("jagex:<redacted>");
        scrubbed = urlPattern.matcher(scrubbed).replaceAll("$1?<redacted>");
        return tokenPattern.matcher(scrubbed).replaceAll("<jwt redacted>");
    }
}
