/*
 * The option rules that Reverie.LaunchArgs.parse, ProxyEndpoint and ClientLauncher share. The
 * is-methods recognise an argument; the value methods check and convert what follows its '=' and
 * throw IllegalArgumentException naming the option when the value is wrong.
 */
package app.browser;

import java.util.Locale;

/** Recognises and checks launcher command-line options. */
public final class ArgParser {
    private ArgParser() {
    }

    public static boolean isParams(String arg) {
        return arg.equals("--params");
    }

    /** {@code --world=<n>} or {@code --world <n>}. */
    public static boolean isWorld(String arg) {
        return arg.equals("--world") || arg.startsWith("--world=");
    }

    /** True when the world number is the next argument rather than after '='. */
    public static boolean hasSeparateValue(String arg) {
        return !arg.contains("=");
    }

    /** The world number given by the world option at index i. */
    public static int valueAt(String[] args, int i) {
        String value;
        if (!hasSeparateValue(args[i])) {
            value = args[i].substring(args[i].indexOf('=') + 1);
        } else if (i + 1 < args.length) {
            value = args[i + 1];
        } else {
            throw new IllegalArgumentException("--world needs a world number");
        }
        return positive(value, "--world must be a world number");
    }

    public static int parseFps(String value) {
        return positive(value, "--fps must be a positive whole number");
    }

    public static boolean isBreaksStartNow(String arg) {
        return arg.equals("--breaks-start-now");
    }

    public static boolean isMinimize(String arg) {
        return arg.equals("-minimize");
    }

    public static boolean isNoRender(String arg) {
        return arg.equals("--no-render");
    }

    public static boolean isBreakProfile(String arg) {
        return arg.startsWith("-breaks=");
    }

    public static String breakProfileName(String arg) {
        String name = trimmedValue(arg.substring("-breaks=".length()));
        if (name.isEmpty()) {
            throw new IllegalArgumentException("-breaks needs a break profile name");
        }
        return name;
    }

    /** A max heap such as 1024m or 2g, as -Xmx takes it. */
    public static String heapValue(String value) {
        String heap = trimmedValue(value).toLowerCase(Locale.ROOT);
        if (!heap.matches("[1-9][0-9]{0,8}[kmg]")) {
            throw new IllegalArgumentException("--heap must be a size such as 1024m or 2g");
        }
        return heap;
    }

    /** A saved megabyte count, such as 512, as -Xmx takes it: 512m. */
    public static String heapArg(String megabytes) {
        return heapValue(trimmedValue(megabytes) + "m");
    }

    public static String trimmedValue(String value) {
        return value.trim();
    }

    /** Cleans a proxy as typed or pasted: a byte-order mark and surrounding spaces go. */
    public static String normalize(String value) {
        return value == null ? "" : trimmedValue(value.replace("\uFEFF", ""));
    }

    private static int positive(String value, String message) {
        String number = trimmedValue(value);
        if (!number.matches("[0-9]{1,9}") || Integer.parseInt(number) == 0) {
            throw new IllegalArgumentException(message);
        }
        return Integer.parseInt(number);
    }
}
