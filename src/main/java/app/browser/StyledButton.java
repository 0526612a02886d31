/*
 * A JButton whose two constructors both run setup; the transparent look is applied only when a
 * caller invokes applyStyle.
 */
package app.browser;

import javax.swing.Icon;
import javax.swing.JButton;

/** The shared Reverie button. */
public class StyledButton extends JButton {

    public StyledButton(String text) {
        super(text);
        setup();
    }

    public StyledButton(Icon icon) {
        super(icon);
        setup();
    }

    private void setup() {
    }

    public void applyStyle() {
        ButtonStyler.makeTransparent(this);
    }
}
