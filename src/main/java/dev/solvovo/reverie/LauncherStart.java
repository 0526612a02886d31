/*
 * Checks the running Java feature version before the launcher proper is loaded. main reads
 * java.specification.version through feature; below REQUIRED it reports the problem through
 * explain and exits with status 1. Otherwise it calls Reverie.main with the same arguments.
 * Reverie is reached only through reflection, so that class is looked up only after the check
 * passes.
 */
package dev.solvovo.reverie;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class LauncherStart {
    private static final int REQUIRED = 17;
    private static final String DOWNLOAD = "https://adoptium.net/temurin/releases/?version=21";

    private LauncherStart() {
    }

    public static void main(String[] args) throws Throwable {
        int version = feature(System.getProperty("java.specification.version"));
        if (version < REQUIRED) {
            explain(version);
            System.exit(1);
            return;
        }
        try {
            // The cast to Object passes args as the single String[] parameter rather than
            // spreading it as varargs.
            Class.forName("dev.solvovo.reverie.Reverie").getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException error) {
            // Rethrowing the cause gives the caller the exception Reverie.main itself threw, not
            // the reflection wrapper.
            throw error.getCause();
        }
    }

    /**
     * Returns the leading number of a specification version after dropping an old-style "1."
     * prefix: "1.8" gives 8, "17" gives 17, "21.0.1" gives 21. A null or non-numeric value gives
     * 0, which is below REQUIRED and so counts as too old.
     */
    private static int feature(String specification) {
        if (specification == null) {
            return 0;
        }
        String version = specification.startsWith("1.") ? specification.substring(2) : specification;
        int dot = version.indexOf('.');
        try {
            return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    private static void explain(int version) {
        String running = System.getProperty("java.version") + " (" + System.getProperty("java.home") + ")";
        String message = "Reverie needs Java 17 or newer, but this was opened with Java " + running + ".\n\n"
                + "Install Java 21 from Adoptium, then open reverie-launcher.jar again.\n"
                + "If it still opens with the old Java, right-click the jar, choose Open with, and pick the new Java.";
        System.err.println(message);
        // The message has already gone to stderr, so a headless run still explains itself without
        // trying to open a window.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        try {
            // invokeAndWait blocks until the dialog is closed, so main's System.exit runs only
            // after the user has answered.
            SwingUtilities.invokeAndWait(() -> showDialog(message));
        } catch (Exception | LinkageError error) {
            error.printStackTrace();
        }
    }

    private static void showDialog(String message) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
            // Without a desktop look-and-feel, Swing's cross-platform dialog is still readable.
        }
        try {
            Object[] options = {"Download Java", "Close"};
            int choice = JOptionPane.showOptionDialog(null, message, "Reverie needs a newer Java",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
            // Index 0 is "Download Java"; Close or dismissing the dialog returns another value, so
            // no browser opens then.
            if (choice == 0 && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(DOWNLOAD));
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
