package melvavo.styles;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tab header with the title and a small button that closes its own tab
 */
public class CloseableTabHeader extends JPanel {

    /**
     * @param tabs the tabbed pane that holds the tab
     * @param title title shown in the header
     */
    public CloseableTabHeader(JTabbedPane tabs, String title) {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        setOpaque(false);

        JButton close = new JButton("\u00d7");
        close.setToolTipText("Close tab");
        close.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.addActionListener(e -> {
            // Looked up at click time, since the index shifts when earlier tabs close; -1 once
            // this header no longer belongs to a tab.
            int index = tabs.indexOfTabComponent(this);
            if (index >= 0) {
                tabs.removeTabAt(index);
            }
        });

        add(new JLabel(title));
        add(close);
    }
}
