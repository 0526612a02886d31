/*
 * Applies the look-and-feel setup on the Swing event thread and blocks until it finishes. It turns
 * on decorated frames and dialogs and makes popups and tooltips heavyweight. It installs
 * ReverieSkin globally, adds border and tooltip colors from Palette, and sets Substance options.
 * Decoration only affects windows created afterwards, so this should run before any frame is
 * built.
 */
package app.browser;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;

import org.pushingpixels.substance.api.SubstanceCortex;

/** Installs Reverie's window decoration and global Substance skin on the Swing EDT. */
public final class ReverieTheme {
    public static void installTheme() {
        Runnable configureTheme = () -> {
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
            JPopupMenu.setDefaultLightWeightPopupEnabled(false);
            ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
            // setSkin reports failure through its boolean result; it is turned into an exception
            // so startup stops rather than running unskinned.
            if (!SubstanceCortex.GlobalScope.setSkin(new ReverieSkin())) {
                throw new IllegalStateException("Could not install the Reverie Substance skin");
            }
            UIManager.put("RootPane.border", new BorderUIResource(BorderFactory.createLineBorder(Palette.windowBorder, 4)));
            UIManager.put("ToolTip.foreground", new ColorUIResource(Color.WHITE));
            UIManager.put("ToolTip.foregroundInactive", new ColorUIResource(Color.WHITE));
            UIManager.put("ToolTip.background", new ColorUIResource(Palette.tooltipBackground));
            UIManager.put("ToolTip.backgroundInactive", new ColorUIResource(Palette.tooltipBackground));
            SubstanceCortex.GlobalScope.setColorizationFactor(1.0);
            SubstanceCortex.GlobalScope.setTimelineDuration(160L);
            SubstanceCortex.GlobalScope.setTextEditContextMenuPresence(Boolean.TRUE);
            SubstanceCortex.GlobalScope.setSelectTextOnFocus(Boolean.FALSE);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            configureTheme.run();
            return;
        }
        try {
            // invokeAndWait makes callers on other threads wait until the theme is fully
            // installed.
            SwingUtilities.invokeAndWait(configureTheme);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while installing the Reverie theme", e);
        } catch (InvocationTargetException e) {
            // Unwraps the invocation wrapper, so the cause is the exception thrown inside
            // configureTheme, for example the skin failure above.
            throw new IllegalStateException("Could not install the Reverie theme", e.getCause());
        }
    }
}
