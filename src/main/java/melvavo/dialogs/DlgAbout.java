/*
 * Builds a dialog that shows the program name in large bold type above "Version " plus the build
 * version from AppInfo, with a Close button that disposes the dialog.
 */
package melvavo.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import melvavo.AppInfo;

/**
 * About dialog: name and version of the program
 */
public class DlgAbout extends JDialog {

    public DlgAbout(Frame parent, boolean modal) {
        super(parent, modal);
        // Every text but the version line comes from the melvavo/Bundle resource bundle, and a
        // missing key makes getString throw MissingResourceException, so the constructor fails.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("melvavo/Bundle");
        setTitle(bundle.getString("DlgAbout.title"));

        JLabel name = new JLabel(bundle.getString("Application.name"), SwingConstants.CENTER);
        name.setFont(name.getFont().deriveFont(Font.BOLD, 20f));
        JLabel version = new JLabel("Version " + AppInfo.getVersion(), SwingConstants.CENTER);

        JPanel text = new JPanel(new BorderLayout(0, 10));
        // The larger top inset of 40 pushes the name down from the title bar, while the other
        // sides keep 20.
        text.setBorder(BorderFactory.createEmptyBorder(40, 20, 20, 20));
        text.add(name, BorderLayout.NORTH);
        text.add(version, BorderLayout.CENTER);

        JButton close = new JButton(bundle.getString("Dialog.close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        getContentPane().add(text, BorderLayout.NORTH);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }
}
