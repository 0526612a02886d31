/*
 * A JCheckBox whose default glyph is replaced by a painted 14-pixel icon. The constructor makes
 * the box transparent, gives it the shared label colour, installs the icon and sets a 6-pixel gap
 * before the text. The icon reads the box's enabled, pressed and selected state each time it
 * paints, so it needs no listeners to stay in step.
 */
package app.browser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * The shared checkbox style: a transparent background, the shared label colour, and the
 * default glyph replaced by a small rounded square with a drawn check mark.
 */
public class StyledCheckBox extends JCheckBox {

    public StyledCheckBox(String text) {
        super(text);
        setOpaque(false);
        StyledLabel.applyLabelStyle(this);
        setIcon(new CheckBoxIcon());
        setIconTextGap(6);
    }

    /**
     * Holds no per-box state, so one instance can be installed on any number of boxes.
     */
    static final class CheckBoxIcon implements Icon {
        private static final int SIZE = 14;
        private static final Color normalColor = new Color(0xF5F0E6);
        private static final Color pressedColor = new Color(0xD8D2C7);
        private static final Color disabledColor = new Color(0x9B9892);

        /**
         * The cast means this icon only works on an AbstractButton; installing it on any other
         * component throws ClassCastException.
         */
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            AbstractButton checkBox = (AbstractButton) component;
            boolean enabled = checkBox.isEnabled();
            // The box counts as pressed only while it is both armed and pressed, so dragging the
            // pointer off the box while holding the button restores the normal fill.
            boolean pressed = checkBox.getModel().isArmed() && checkBox.getModel().isPressed();
            // Drawing happens on a copy so the hints, translation and stroke set here never reach
            // the caller's Graphics; the finally block disposes the copy even if painting throws.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g.translate(x, y);
                // Disabled takes precedence over pressed.
                g.setColor(!enabled ? disabledColor : pressed ? pressedColor : normalColor);
                g.fill(new RoundRectangle2D.Double(0, 0, SIZE, SIZE, 4, 4));
                if (checkBox.isSelected()) {
                    Path2D check = new Path2D.Double();
                    // The coordinates are in the icon's own 14 by 14 space, which the translate
                    // above maps to x, y.
                    check.moveTo(3.2, 7.4);
                    check.lineTo(5.9, 10.1);
                    check.lineTo(10.9, 4.0);
                    // The mark is black when enabled and drawn in Palette.tooltipBackground when
                    // disabled.
                    g.setColor(enabled ? Color.BLACK : Palette.tooltipBackground);
                    g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(check);
                }
            } finally {
                g.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
