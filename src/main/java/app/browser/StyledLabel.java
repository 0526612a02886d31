/*
 * Both constructors call applyLabelStyle, which StyledCheckBox and StepSlider also call on
 * themselves, so the text of all these components uses Palette.rowBackground as its foreground.
 */
package app.browser;

import javax.swing.JComponent;
import javax.swing.JLabel;

/** A label drawn in the shared foreground colour. */
public class StyledLabel extends JLabel {

    public StyledLabel(String text) {
        super(text);
        applyLabelStyle(this);
    }

    public StyledLabel(String text, int alignment) {
        super(text, alignment);
        applyLabelStyle(this);
    }

    /** Sets the shared foreground colour and asks the Substance look and feel to keep it. */
    static void applyLabelStyle(JComponent label) {
        // The flag is set alongside the colour because otherwise the look and feel may paint its
        // own foreground.
        label.putClientProperty("substancelaf.internal.textUtilities.enforceFgColor", Boolean.TRUE);
        label.setForeground(Palette.rowBackground);
    }
}
