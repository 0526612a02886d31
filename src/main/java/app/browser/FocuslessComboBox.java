/*
 * Calling setFocusable(false) in the constructor makes keyboard focus traversal pass the box by.
 */
package app.browser;

import javax.swing.JComboBox;

/** A combo box that never takes keyboard focus. */
public class FocuslessComboBox<E> extends JComboBox<E> {

    public FocuslessComboBox(E[] items) {
        super(items);
        setFocusable(false);
    }
}
