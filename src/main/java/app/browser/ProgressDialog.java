/*
 * A small fixed-size frame, centred on screen, that starts with an indeterminate bar under a
 * centred message. Callers update the text with setMessage and move the bar with setProgress.
 * Because the window ignores its close button, the code that opened it is responsible for hiding
 * or disposing it.
 */
package app.browser;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/** A small non-modal window showing a message with an indeterminate or percentage progress bar. */
public class ProgressDialog extends AppFrame {

    private final StyledLabel messageLabel = new StyledLabel("", SwingConstants.CENTER);
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public ProgressDialog(String title, String initialMessage) {
        super(title);
        // The close button does nothing, so the user cannot dismiss the window while work is still
        // running.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBackground(Palette.tooltipBackground);
        content.setBorder(BorderFactory.createEmptyBorder(18, 24, 18, 24));
        messageLabel.setText(initialMessage);
        content.add(messageLabel, BorderLayout.CENTER);
        progressBar.setIndeterminate(true);
        content.add(progressBar, BorderLayout.SOUTH);
        setContentPane(content);

        setSize(360, 110);
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    /** Switches to a determinate bar at the given percent, or back to indeterminate when negative. */
    public void setProgress(int percent) {
        // A value of -1 makes the bar indeterminate and leaves its value as it was; 40 shows 40
        // percent; 150 is capped at 100. Values above 100 are clamped here, while negatives never
        // reach setValue.
        progressBar.setIndeterminate(percent < 0);
        if (percent >= 0) {
            progressBar.setValue(Math.min(percent, 100));
        }
    }
}
