/*
 * Strips a button's own background and border: Swing stops filling and outlining it, and Substance
 * is told never to paint its background, so only its text or icon shows.
 */
package app.browser;

import javax.swing.AbstractButton;

import org.pushingpixels.substance.api.SubstanceCortex;
import org.pushingpixels.substance.api.SubstanceSlices;

final class ButtonStyler {
    static void makeTransparent(AbstractButton button) {
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        SubstanceCortex.ComponentOrParentScope.setBackgroundAppearanceStrategy(button, SubstanceSlices.BackgroundAppearanceStrategy.NEVER);
    }
}
