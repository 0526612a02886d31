/*
 * A Swing frame that hosts an AccountPanel and tears down at most once. Both the title-bar close,
 * through the window listener, and explicit close() calls end in close(). There the closed flag
 * stops repeats, then the panel is closed, the callback runs and the frame is disposed.
 */
package app.browser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** The launcher window. Closing it hides and disposes the window and runs the close callback. */
public final class LauncherWindow extends AppFrame implements AutoCloseable {
    private final AccountPanel content;
    private Runnable onClose = () -> {
    };
    private boolean closed;

    public LauncherWindow(AccountPanel content) {
        super("Reverie Launcher v0.3.00");
        this.content = content;
        // HIDE_ON_CLOSE only hides the frame; the windowClosing listener below does the rest of
        // the teardown.
        this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        this.setLayout(new BorderLayout());
        this.add(content, BorderLayout.CENTER);
        this.setPreferredSize(new Dimension(1060, 660));
        this.pack();
        this.setLocationRelativeTo(null);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                close();
            }
        });
    }

    public void present() {
        // present() may be called from any thread; off the EDT it queues itself to run there and
        // returns at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::present);
            return;
        }
        this.setVisible(true);
        this.toFront();
    }

    @Override
    public void close() {
        // Guards against running teardown twice, for example after windowClosing and then an
        // explicit close() from a try-with-resources.
        if (closed) {
            return;
        }
        closed = true;
        content.close();
        this.onClose.run();
        this.dispose();
    }

    /** Called once when the launcher closes, before the window is disposed. */
    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }
}
