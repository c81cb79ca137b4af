/*
 * Shows a read-only table of this computer's network interfaces, with one row per interface giving
 * its name, whether it is up or down, a type from NetworkScanner.detectInterfaceType and its IPv4
 * addresses. The rows are read once, in the constructor through readInterfaces, so the table does
 * not follow later changes until the dialog is opened again.
 */
package melvavo.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import melvavo.utils.NetworkScanner;

/**
 * Shows the current state of this computer's network interfaces, read when the dialog opens
 */
public class DlgNetworkstatus extends JDialog {

    public DlgNetworkstatus(Frame parent, boolean modal) {
        super(parent, modal);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("melvavo/Bundle");
        setTitle(bundle.getString("DlgNetworkstatus.title"));

        String[] columns = { "Interface", "State", "Type", "IPv4" };
        JTable table = new JTable(readInterfaces(), columns);
        // A JTable built from arrays is editable and selectable by default, and disabling it stops
        // both.
        table.setEnabled(false);

        JButton close = new JButton(bundle.getString("Dialog.close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Returns one row per interface in the order the platform enumerates them, and this includes
     * interfaces that are down or have no address.
     */
    private Object[][] readInterfaces() {
        List<Object[]> rows = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                List<String> ipv4 = new ArrayList<>();
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        // Several IPv4 addresses are joined as "a, b", and an interface with only
                        // IPv6 addresses gets an empty cell.
                        ipv4.add(addr.getHostAddress());
                    }
                }
                rows.add(new Object[] {
                        ni.getName(),
                        ni.isUp() ? "up" : "down",
                        NetworkScanner.detectInterfaceType(ni),
                        String.join(", ", ipv4) });
            }
        } catch (SocketException e) {
            // If listing fails the dialog still opens, with a single Error row holding the
            // exception message; rows added before the failure stay above it.
            rows.add(new Object[] { "Error", e.getMessage(), "", "" });
        }
        return rows.toArray(new Object[0][]);
    }
}
