/*
 * The title and mode are set at construction, so directories can still be browsed but only files
 * can be chosen.
 */
package app.browser;

import javax.swing.JFileChooser;

/** The shared Reverie file chooser: a title and files only. */
public class FileChooser extends JFileChooser {

    public FileChooser(String title) {
        setDialogTitle(title);
        setFileSelectionMode(JFileChooser.FILES_ONLY);
    }
}
