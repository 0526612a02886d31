/*
 * Both public methods pass the text through toHtmlMessage, so every prompt gets the same escaping,
 * colour and 420-pixel wrapping width. showMessage always uses the error icon; confirm offers only
 * Yes and No.
 */
package app.browser;

import java.awt.Component;

import javax.swing.JOptionPane;

/** The Reverie error and confirmation dialogs, so every prompt reads in the same style. */
public final class Dialogs {

    public static void showMessage(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(parent, toHtmlMessage(message), title, JOptionPane.ERROR_MESSAGE);
    }

    public static boolean confirm(Component parent, String message, String title) {
        int choice = JOptionPane.showConfirmDialog(parent, toHtmlMessage(message), title, JOptionPane.YES_NO_OPTION);
        // Only an explicit Yes returns true; No or closing the dialog gives false.
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Escapes the plain text and wraps it in HTML with the shared foreground colour and a
     * fixed width, turning line breaks into HTML breaks.
     */
    private static StyledLabel toHtmlMessage(String message) {
        // The mask drops the alpha byte so exactly six hex digits remain; a colour with RGB
        // 0x112233 gives "#112233".
        String hex = String.format("#%06X", Palette.rowBackground.getRGB() & 0xFFFFFF);
        // Escaping happens before newlines become tags, so the inserted breaks are not escaped
        // themselves.
        String body = escapeHtml(message == null ? "" : message).replace("\n", "<br>");
        return new StyledLabel("<html><div style='width:420px;color:" + hex + "'>" + body + "</div></html>");
    }

    private static String escapeHtml(String text) {
        // The ampersand is replaced first; doing it last would turn the already produced entities
        // into double-escaped text. Quotes are left alone because the text sits in element
        // content, not in the style attribute.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
