/*
 * A side panel that lists the saved proxies from a ProfileRepository and lets the user import,
 * paste and remove them. Every change goes to the store first; reload() then rebuilds all rows
 * from the store, and onChange tells the owner. The selected endpoint outlives reloads as long as
 * an equal endpoint is still listed. The highlighted row component is rebuilt each time.
 */
package app.browser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class ProxyPanel extends JPanel {
    private final ProfileRepository store;
    private final Runnable onChange;

    private final JPanel proxyList = new JPanel();
    private final JLabel header = new StyledLabel("Proxies");
    private final StyledButton importButton = new StyledButton("Import file");
    private final StyledButton pasteButton = new StyledButton("Paste proxies");
    private final StyledButton removeButton = new StyledButton("Remove proxy");
    private final StyledButton removeAllButton = new StyledButton("Remove all");

    /**
     * Compared with equals() against freshly loaded endpoints, so it survives reloads; null means
     * nothing is selected and Remove proxy is disabled.
     */
    private ProxyEndpoint selected;
    /**
     * The Swing row now drawn with the selection border; it is only valid until the next reload()
     * discards the rows.
     */
    private JPanel selectedRow;

    public ProxyPanel(ProfileRepository store, Runnable onChange) {
        super(new BorderLayout(0, 8));
        this.store = store;
        this.onChange = onChange;

        // Only the width of 200 matters; the height of 0 leaves the vertical size to the parent
        // layout.
        setPreferredSize(new Dimension(200, 0));

        proxyList.setLayout(new BoxLayout(proxyList, BoxLayout.Y_AXIS));
        var listContainer = new JPanel(new BorderLayout());
        listContainer.setOpaque(false);
        // Placing the list at NORTH of a BorderLayout keeps the rows packed at the top instead of
        // spreading over the whole viewport height.
        listContainer.add(proxyList, BorderLayout.NORTH);
        var scroll = new JScrollPane(listContainer);
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        // Zero rows and one column: every button gets its own full-width row, with 8 pixels
        // between them.
        var buttons = new JPanel(new GridLayout(0, 1, 0, 8));
        buttons.add(importButton);
        buttons.add(pasteButton);
        buttons.add(removeButton);
        buttons.add(removeAllButton);
        importButton.setToolTipText("A text file with one proxy per line: ip:port or ip:port:username:password");
        pasteButton.setToolTipText("Adds the proxies on the clipboard, one per line: ip:port or ip:port:username:password");

        this.add(header, BorderLayout.NORTH);
        this.add(scroll, BorderLayout.CENTER);
        this.add(buttons, BorderLayout.SOUTH);

        importButton.addActionListener(e -> importFile());
        pasteButton.addActionListener(e -> pasteFromClipboard());
        removeButton.addActionListener(e -> removeSelected());
        removeAllButton.addActionListener(e -> clearProxies());

        reload();
    }

    public void reload() {
        proxyList.removeAll();
        // The old row components are gone, so the highlight reference is cleared; createRow sets
        // it again for the selected endpoint.
        selectedRow = null;

        List<ProxyEndpoint> endpoints;
        try {
            endpoints = store.listProxies();
        } catch (IOException e) {
            endpoints = List.of();
            // The error text goes into the list itself, and the list is treated as empty. The "No
            // proxies" label and a header count of 0 follow as well.
            proxyList.add(new StyledLabel(e.getMessage()));
        }
        if (selected != null && !endpoints.contains(selected)) {
            selected = null;
        }
        for (var endpoint : endpoints) {
            proxyList.add(createRow(endpoint));
        }
        if (endpoints.isEmpty()) {
            proxyList.add(new StyledLabel("No proxies. Import some below."));
        }

        header.setText("Proxies (" + endpoints.size() + ")");
        // Disabled here when nothing is selected; createRow may already have enabled it through
        // select().
        removeButton.setEnabled(selected != null);
        removeAllButton.setEnabled(!endpoints.isEmpty());

        proxyList.revalidate();
        proxyList.repaint();
    }

    private JPanel createRow(ProxyEndpoint endpoint) {
        int used;
        try {
            used = store.countAccountsUsing(endpoint);
        } catch (IOException e) {
            // A failed usage lookup is shown as unused: no count, and "used by 0 accounts" in the
            // tooltip.
            used = 0;
        }
        var row = new JPanel(new BorderLayout(8, 0));
        row.setBackground(Palette.rowBackground);
        // A maximum height of 32 stops the vertical BoxLayout from stretching rows, while the
        // unbounded width lets them fill the panel.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));

        var label = new JLabel(endpoint.hostPort());
        var count = new JLabel(used == 0 ? "" : Integer.toString(used));
        var auth = endpoint.getUsername() == null ? "no login" : "with login";
        // The suffix follows the count: used 1 gives "used by 1 account", used 0 or 3 gives "used
        // by 0 accounts" or "used by 3 accounts".
        var tooltip = endpoint.hostPort() + " (" + auth + "), used by " + used + (used == 1 ? " account" : " accounts");
        row.setToolTipText(tooltip);
        label.setToolTipText(tooltip);
        row.add(label, BorderLayout.CENTER);
        row.add(count, BorderLayout.EAST);

        var listener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                select(endpoint, row);
            }
        };
        row.addMouseListener(listener);
        // The label needs the listener too. Its tooltip makes it receive its own mouse events, so
        // clicks over the text would never reach the row.
        label.addMouseListener(listener);

        // Restores the highlight on the rebuilt row after a reload when this endpoint was selected
        // before.
        if (endpoint.equals(selected)) {
            select(endpoint, row);
        } else {
            row.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        }
        return row;
    }

    /**
     * Resets the previous row to the plain padding, then gives the clicked row an etched outline
     * and enables removal.
     */
    void select(ProxyEndpoint endpoint, JPanel row) {
        if (selectedRow != null) {
            selectedRow.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        }
        selected = endpoint;
        selectedRow = row;
        row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 7, 5, 7)));
        removeButton.setEnabled(true);
    }

    private void importFile() {
        var chooser = new FileChooser("Import proxies");
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        String text;
        try {
            // The size is checked before reading, so a file over 4,000,000 bytes is refused
            // without loading it into memory.
            if (Files.size(chooser.getSelectedFile().toPath()) > 4_000_000) {
                Dialogs.showMessage(this, "That file is too large for a proxy list.", "Import proxies");
                return;
            }
            text = Files.readString(chooser.getSelectedFile().toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Dialogs.showMessage(this, "Could not read the file.\n\n" + e.getMessage(), "Import proxies");
            return;
        }
        importText(text, "Import proxies");
    }

    private void pasteFromClipboard() {
        String text;
        try {
            // Any failure, whether the clipboard is unavailable or holds no string flavor, ends in
            // the same "no text" message.
            text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            Dialogs.showMessage(this, "The clipboard holds no text.", "Paste proxies");
            return;
        }
        importText(text, "Paste proxies");
    }

    /**
     * Previews first, which writes nothing, and shows duplicate and invalid counts. It asks for
     * confirmation only when there is something new, then passes the same text to importProxies,
     * which parses it again. Example: 3 new lines and 2 duplicates give "Add 3 proxies?" followed
     * by "2 already in the list."
     */
    private void importText(String text, String title) {
        ProfileRepository.ProxyImportResult result;
        try {
            result = store.previewImport(text);
        } catch (IOException e) {
            Dialogs.showMessage(this, "Could not read the saved proxies.\n\n" + e.getMessage(), title);
            return;
        }

        var extra = new StringBuilder();
        if (result.duplicateCount() > 0) {
            extra.append("\n\n").append(result.duplicateCount()).append(" already in the list.");
        }
        if (!result.invalidLines().isEmpty()) {
            extra.append("\n\nSkipping ").append(result.invalidLines().size()).append(" lines that aren't proxies:\n");
            // At most eight bad lines are listed. With ten invalid lines, eight appear and then
            // "...".
            result.invalidLines().stream().limit(8).forEach(line -> extra.append(line).append('\n'));
            if (result.invalidLines().size() > 8) {
                extra.append("...");
            }
        }

        if (result.newCount() == 0) {
            // trim() removes the newline left after the last listed invalid line.
            Dialogs.showMessage(this, ("No new proxies found. Use one proxy per line: ip:port or ip:port:username:password." + extra).trim(), title);
            return;
        }
        var message = "Add " + (result.newCount() == 1 ? "1 proxy" : result.newCount() + " proxies") + "?" + extra;
        if (!Dialogs.confirm(this, message.trim(), title)) {
            return;
        }
        try {
            store.importProxies(text);
        } catch (IOException e) {
            Dialogs.showMessage(this, "Could not save the proxies.\n\n" + e.getMessage(), title);
            return;
        }
        reload();
        onChange.run();
    }

    private void clearProxies() {
        List<ProxyEndpoint> endpoints;
        try {
            endpoints = store.listProxies();
            int total = endpoints.size();
            if (total == 0) {
                return;
            }
            int used = 0;
            for (var endpoint : store.listProxies()) {
                used += store.countAccountsUsing(endpoint);
            }
            // Adds up the usage of every proxy. Example: two proxies, each used by one account,
            // give "Remove all 2 proxies? 2 accounts will launch without a proxy."
            var message = "Remove all " + total + (total == 1 ? " proxy?" : " proxies?") + (used == 0 ? "" : " " + used + (used == 1 ? " account" : " accounts") + " will launch without a proxy.");
            if (!Dialogs.confirm(this, message, "Remove all proxies")) {
                return;
            }
            store.removeAllProxies();
        } catch (IOException e) {
            Dialogs.showMessage(this, "Could not remove the proxies.\n\n" + e.getMessage(), "Remove all proxies");
            return;
        }
        // The selection is cleared only after a successful removal; on error the method returns
        // first and the list is left as it was.
        selected = null;
        reload();
        onChange.run();
    }

    private void removeSelected() {
        if (selected == null) {
            return;
        }
        try {
            int used = store.countAccountsUsing(selected);
            // A proxy that no account uses is removed without asking.
            if (used > 0) {
                var message = selected.hostPort() + " is assigned to " + used + (used == 1 ? " account" : " accounts") + ". Remove it? Those accounts will launch without a proxy.";
                if (!Dialogs.confirm(this, message, "Remove proxy")) {
                    return;
                }
            }
            store.removeProxy(selected);
        } catch (IOException e) {
            Dialogs.showMessage(this, "Could not remove the proxy.\n\n" + e.getMessage(), "Remove proxy");
            return;
        }
        selected = null;
        reload();
        onChange.run();
    }
}
