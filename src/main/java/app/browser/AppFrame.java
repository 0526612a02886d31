/*
 * WindowIcons.loadIcons is called once for every frame constructed, including each ProgressDialog.
 */
package app.browser;

import javax.swing.JFrame;

/** The shared Reverie frame style; its only addition is the window icon set. */
public class AppFrame extends JFrame {

    public AppFrame(String title) {
        super(title);
        setIconImages(WindowIcons.loadIcons());
    }
}
