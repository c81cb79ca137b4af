/*
 * Builds the application's main window: a tabbed pane whose first tab is a dashboard with a
 * toolbar, a device list and a status line, and whose later tabs hold embedded browser panels. At
 * construction, and later from the toolbar or the menu, startScan runs a discovery (SSDP or
 * network scan) in a SwingWorker. fillDeviceButtons then shows one disabled round button per
 * device found and passes the buttons to checkDevicesReachabilityAsync, which probes each device
 * off the event thread and enables and wires each button as its result arrives. An enabled button
 * opens the device frontend through openInBrowser and openUrlInTab, which reuse a tab with the
 * same title or add a closable one and maximize the window. The scanRunning flag, read and written
 * only on the event thread, keeps two scans from overlapping.
 */
package melvavo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import melvavo.dialogs.DlgAbout;
import melvavo.dialogs.DlgNetworkstatus;
import melvavo.panels.PanJcefBrowser;
import melvavo.styles.CloseableTabHeader;
import melvavo.styles.RoundButton;
import melvavo.utils.DeviceInfo;
import melvavo.utils.NetworkReachability;
import melvavo.utils.OldScanner;
import melvavo.utils.SSDPClient;

/**
 * Main Frame of the application
 */
public class FrmNavigator extends JFrame {

    /**
     * Set by startScan before its worker starts and cleared in that worker's done(); both run on
     * the event dispatch thread, so the flag needs no synchronization.
     */
    private boolean scanRunning = false;
    
    // Custom Dashboard-Background Image
    private final Image dashboardBg = new ImageIcon(getClass().getResource("/melvavo/images/background.png")).getImage();
    
    /**
     * Selects both the scanner that startScan's worker calls and the status text shown while it
     * runs.
     */
    private enum ScanType {
        NETWORK,
        SSDP
    }

    /**
     * Creates new form FrmNavigator
     */
    public FrmNavigator() {
        // Must run first, because replaceDashboardPanelWithPaintPanel moves the components created
        // here and startScan uses statusLabel, devicesPanel and jButtonSearch.
        initComponents();
        // set the dashboard panel as "paint panel"
        replaceDashboardPanelWithPaintPanel();
        
        // Applied after the pack() in initComponents, so this fixed size replaces the packed one;
        // the 1024 width matches the toolbar and tab widths set there.
        setSize(1024, 742);
        setLocationRelativeTo(null);
        // Replaces the DISPOSE_ON_CLOSE set in initComponents, so closing this frame ends the JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // The lambda reads jPanDashboard when the event fires, so after
        // replaceDashboardPanelWithPaintPanel swaps the field it compares against the new painting
        // panel.
        jTab.addChangeListener(e -> {
            if (jTab.getSelectedComponent() == jPanDashboard) {

                // Restore normal size/position when returning to the dashboard.
                setExtendedState(JFrame.NORMAL);

                // Browser tabs maximize the frame; switching back to the dashboard undoes that and
                // re-centres the window.
                setSize(1024, 742);
                setLocationRelativeTo(null);
            }
        });

        // The first discovery runs automatically over SSDP, so the spinner is showing when the
        // frame first appears.
        startScan(ScanType.SSDP);
    }

    /**
     * Opens a embedded JCEF-Browser tab
     *
     * @param title Title of the tab
     * @param url URL to load
     */
    private void openUrlInTab(String title, String url) {

        // Checks if the tab is already available, if so the url is opened in the already opened tab
        for (int i = 0; i < jTab.getTabCount(); i++) {
            // Tabs are matched by exact title, so two devices that resolve to the same title share
            // one tab and the later URL replaces the earlier one.
            if (title.equals(jTab.getTitleAt(i))) {
                // A non-browser tab with the same title, such as the dashboard, is only selected;
                // no URL is loaded into it.
                if (jTab.getComponentAt(i) instanceof PanJcefBrowser browserPanel) {
                    browserPanel.loadUrl(url);
                }

                jTab.setSelectedIndex(i);

                // Same maximize step as for a new tab, so a reused tab is also shown full size.
                Window window = SwingUtilities.getWindowAncestor(jTab);
                if (window instanceof JFrame frame) {
                    frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                    frame.toFront();
                }

                // Stops here so that a matching title never produces a second tab.
                return;
            }
        }

        // If the tab is not yet available, it is created
        PanJcefBrowser browserPanel = new PanJcefBrowser(url);
        // addTab gives no index back, so the index is looked up from the component just added.
        jTab.addTab(title, browserPanel);

        int index = jTab.indexOfComponent(browserPanel);
        // Replaces the plain title with a header that holds the tab pane and the title.
        jTab.setTabComponentAt(index, new CloseableTabHeader(jTab, title));
        jTab.setSelectedIndex(index);

        // Lays out the frame again so the new tab and its header are sized before the window is
        // maximized.
        revalidate();

        // Window in full-size view
        Window window = SwingUtilities.getWindowAncestor(jTab);
        if (window instanceof JFrame frame) {
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            frame.toFront();
        }
    }

    /** Result of the reachability check of one device, published to the matching device button */
    private static final class DeviceReachabilityUpdate {
        /**
         * Position of the device in both the devices and the buttons lists; process uses it to
         * find the button to update.
         */
        private final int index;
        private final DeviceInfo device;
        private final NetworkReachability.ReachabilityResult reachability;

        private DeviceReachabilityUpdate(int index, DeviceInfo device, NetworkReachability.ReachabilityResult reachability) {
            this.index = index;
            this.device = device;
            this.reachability = reachability;
        }
    }

    /**
     * Probes every device in list order on a worker thread. Each result is published, and process
     * applies it on the event thread, so results may arrive in batches. done() then writes the
     * totals to the status line.
     */
    private void checkDevicesReachabilityAsync(List<DeviceInfo> devices, List<RoundButton> buttons) {
        SwingWorker<Void, DeviceReachabilityUpdate> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() {
                // fillDeviceButtons builds one button per device, so both sizes match; the minimum
                // only guards get(i) against lists of different length.
                int count = Math.min(devices.size(), buttons.size());

                for (int i = 0; i < count; i++) {
                    DeviceInfo device = devices.get(i);
                    // Checks run one after another, so the total time is the sum of the individual
                    // checks.
                    NetworkReachability.ReachabilityResult reachability = NetworkReachability.checkVelobox(device.getIp());
                    // The device is carried with the update so that process can rebuild the
                    // tooltip and bind the click without reading the shared list again.
                    publish(new DeviceReachabilityUpdate(i, device, reachability));
                }

                return null;
            }

            @Override
            protected void process(List<DeviceReachabilityUpdate> chunks) {
                for (DeviceReachabilityUpdate update : chunks) {
                    // Example: the update for the third device has index 2, so buttons.get(2), the
                    // third button added, is changed.
                    RoundButton btn = buttons.get(update.index);

                    boolean reachable = update.reachability.isReachable();
                    btn.setEnabled(reachable);
                    // Unreachable buttons turn a darker gray than the light gray they were created
                    // with, so the finished check is visible.
                    btn.setForeground(reachable ? Color.WHITE : new Color(140, 140, 140));

                    // buildDeviceToolTip ends with the closing html tag, which is cut off so the
                    // status lines can be appended inside the same html block; the tag is then
                    // written again at the end. The status message is escaped because it comes
                    // from the check.
                    String tooltip = buildDeviceToolTip(update.device)
                            .replace("</html>", "")
                            + "<br><br><b>Status:</b> "
                            + escapeHtml(update.reachability.getMessage())
                            + "</html>";
                    btn.setToolTipText(tooltip);

                    // remove any old listeners (in case the worker runs multiple times)
                    if (reachable) {
                        for (var al : btn.getActionListeners()) {
                            btn.removeActionListener(al);
                        }

                        // The listener captures this update's device and opens its frontend in an
                        // embedded tab; unreachable buttons stay disabled and get no listener.
                        btn.addActionListener(e -> openInBrowser(update.device));
                    }
                }

                // Repaints once per batch, not once per button.
                devicesPanel.repaint();
            }

            @Override
            protected void done() {
                // Only reachable devices get their button enabled, so counting enabled buttons
                // gives the reachable total.
                int reachableCount = 0;
                for (RoundButton button : buttons) {
                    if (button.isEnabled()) {
                        reachableCount++;
                    }
                }

                // Replaces the plain count that startScan's done() wrote; for example, 3 devices
                // with 2 reachable gives "Found devices: 3 / reachable: 2".
                statusLabel.setText("Found devices: " + devices.size()
                        + " / reachable: " + reachableCount);
            }
        };

        worker.execute();
    }

    /*
     * Shows a button for each searched device and start the reachability check
     *
     * @param devices list of all found devices in the network
     */
    private void fillDeviceButtons(List<DeviceInfo> devices) {
        // Clears the spinner from showDiscoverySpinner or the buttons from an earlier scan.
        devicesPanel.removeAll();

        // With no devices, no reachability worker starts, so the status line keeps the "Found
        // devices: 0" that startScan's done() writes after this returns.
        if (devices.isEmpty()) {
            JLabel noDevices = new JLabel(
                    "<html><div style='width:220px;'>"
                            + "No Velobox or SmartCube answered the UDP discovery request."
                            + "<br><br>"
                            + "Please check whether the device is powered on, connected to the same "
                            + "local network and exposes the discovery service."
                            + "</div></html>"
            );
            devicesPanel.add(noDevices);
            devicesPanel.revalidate();
            devicesPanel.repaint();
            return;
        }

        List<RoundButton> buttons = new ArrayList<>();

        for (DeviceInfo d : devices) {
            // The icon is loaded and scaled to 120 by 120 for each device, which matches the fixed
            // button size set below.
            ImageIcon rawIcon = new ImageIcon(getClass().getResource("/melvavo/images/velobox.png"));
            Image scaled = rawIcon.getImage().getScaledInstance(120, 120, Image.SCALE_SMOOTH);
            ImageIcon icon = new ImageIcon(scaled);

            RoundButton btn = new RoundButton(icon, 250);

            // The centred text positions below place this HTML on top of the icon instead of
            // beside it.
            btn.setText(buildDeviceButtonText(d));

            // Set Text of button
            btn.setHorizontalTextPosition(SwingConstants.CENTER);
            btn.setVerticalTextPosition(SwingConstants.CENTER);
            btn.setForeground(new Color(220, 220, 220));
            btn.setFont(btn.getFont().deriveFont(Font.BOLD, 12f));
            btn.setIconTextGap(0);

            // Placeholder status; process replaces the whole tooltip once the check for this
            // device returns.
            btn.setToolTipText(buildDeviceToolTip(d) + "<br>Status: checking...</html>");

            // Disable button while the reachability check is running
            btn.setEnabled(false);

            // The same 120 by 120 value for preferred, maximum and minimum size keeps the
            // FlowLayout from resizing the buttons.
            btn.setPreferredSize(new Dimension(120, 120));
            btn.setMaximumSize(new Dimension(120, 120));
            btn.setMinimumSize(new Dimension(120, 120));

            // Turns off border, focus ring, fill and opacity so the dashboard background shows
            // around the icon.
            btn.setBorderPainted(false);
            btn.setFocusPainted(false);
            btn.setContentAreaFilled(false);
            btn.setOpaque(false);

            btn.setMargin(new Insets(5, 10, 5, 10));
            btn.setFocusable(false);

            devicesPanel.add(btn);
            // A small spacer component follows each button in the flow.
            devicesPanel.add(Box.createVerticalStrut(5));

            // Buttons are collected in the same order as the devices, which is what gives the
            // shared index its meaning in checkDevicesReachabilityAsync.
            buttons.add(btn);
        }

        devicesPanel.revalidate();
        devicesPanel.repaint();

        // Started only after the buttons are in the panel, so each update has a button on screen
        // to change.
        checkDevicesReachabilityAsync(devices, buttons);
    }

    /*
     * Returns the button-text of the devicebuttons
     *
     */
    private String buildDeviceButtonText(DeviceInfo device) {
        // Lines in order: title, IP, then firmware only when it is set. The title falls back to
        // the device type and then to "Velobox", so it is never null. Every part is escaped before
        // it goes into the HTML.
        List<String> lines = new ArrayList<>();

        lines.add(escapeHtml(firstNonBlank(
                device.getTitle(),
                device.getDeviceType(),
                "Velobox"
        )));
        
        lines.add(escapeHtml(device.getIp()));

        if (!isBlank(device.getFirmwareVersion())) {
            lines.add(escapeHtml(device.getFirmwareVersion()));
        }

        // Fixed height container for up to 3 lines of text
        StringBuilder html = new StringBuilder("<html><div style='position:relative; height:80px; padding-top:43px;'>");
        // The inner block carries the text lines; the outer block fixes the height so buttons with
        // two or three lines keep the same text area.
        html.append("<div style='position:absolute; top:40px; left:0; right:0; text-align:center;'>");

        // A break goes only between lines, so a device without firmware shows exactly two lines.
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                html.append("<br>");
            }
            html.append(lines.get(i));
        }

        html.append("</div></div></html>");

        return html.toString();
    }

    /*
     * Returns the Tooltip-Text of the devicebuttons
     *
     */
    private String buildDeviceToolTip(DeviceInfo device) {
        // Serial, hostname and firmware appear only when not blank; the title, IP and interface
        // lines are always present.
        List<String> lines = new ArrayList<>();

        lines.add(escapeHtml(firstNonBlank(
                device.getTitle(),
                device.getDeviceType(),
                "Velobox"
        )));

        if (!isBlank(device.getSerialNumber())) {
            lines.add("Serial: " + escapeHtml(device.getSerialNumber()));
        }

        if (!isBlank(device.getHostName())) {
            lines.add("Hostname: " + escapeHtml(device.getHostName()));
        }

        if (!isBlank(device.getFirmwareVersion())) {
            lines.add("Firmware: " + escapeHtml(device.getFirmwareVersion()));
        }

        lines.add("IP: " + escapeHtml(device.getIp()));

        // If either interface part is null, Java string concatenation writes the word null, so
        // escapeHtml always gets a non-null string here.
        lines.add("Interface: " + escapeHtml(
                device.getInterfaceType() + " / " + device.getInterfaceName()
        ));

        // The closing html tag must stay last, because process in checkDevicesReachabilityAsync
        // removes it to append the status.
        return "<html>" + String.join("<br>", lines) + "</html>";
    }

    /*
     * Opens the device web frontend in an embedded JCEF tab.
     *
     */
    private void openInBrowser(DeviceInfo device) {
        // A URL reported by the device wins; otherwise the default URL is built from the IP.
        // buildDefaultWebUrl returns null for a blank IP, and firstNonBlank skips it.
        String url = firstNonBlank(
                device.getWebUrl(),
                buildDefaultWebUrl(device.getIp())
        );

        // Reached only when the device has neither a web URL nor an IP, because firstNonBlank then
        // returns null.
        if (isBlank(url)) {
            JOptionPane.showMessageDialog(
                    this,
                    "Could not determine device URL",
                    "Error",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // This title is also the key openUrlInTab uses to find an existing tab, so devices with
        // the same hostname share a tab.
        String title = firstNonBlank(
                device.getHostName(),
                device.getTitle(),
                device.getIp(),
                "Velobox"
        );

        // Open device frontend in a embedded tab
        openUrlInTab(title, url);
    }

    /*
     * Opens the given url in the default browser
     *
     * @param webadress url of the website
     */
    private void openWebsite(String webadress) {
        // Opens the system default browser; any failure, including a malformed URI or a platform
        // without desktop support, ends in the error dialog.
        try {
            Desktop.getDesktop().browse(new URI(webadress));

        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(
                    this,
                    "Could not open browser",
                    "Error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /** Checks if the given URL is reachable within a connection timeout 
     *
     * @param url of the website
     */
    private boolean isUrlReachable(String url) {
        try {
            // A HEAD request fetches only the status line, and each of the two timeouts caps its
            // phase at 2 seconds.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.setRequestMethod("HEAD");

            int code = conn.getResponseCode();
            // Success and redirect codes count as reachable: 301 gives true, 404 gives false.
            return code >= 200 && code < 400;
        } catch (IOException e) {
            // Connection failures, timeouts and malformed URLs all count as unreachable.
            return false;
        }
    }

    /*
     * Shows an error hint, if the discovery failed or was interrupted
     *
     */
    private void showDiscoveryError(String text) {
        // Replaces the spinner; the text is escaped before it is put into the label HTML.
        devicesPanel.removeAll();

        JLabel errorLabel = new JLabel(
                "<html><div style='width:220px; color:white;'>"
                + escapeHtml(text)
                + "<br><br>Please try again."
                + "</div></html>"
        );

        devicesPanel.add(errorLabel);
        devicesPanel.revalidate();
        devicesPanel.repaint();
    }

    /*
     * Starts the scan for Velobox or SmartCube devices in the network using the selected discovery method.
     * NETWORK = searches for devices in the network, SSDP = searches via SSDP
     *
     * @param scanType discovery method of type NETWORK or SSDP
     */
    private void startScan(ScanType scanType) {
        // The full-scan menu item stays enabled during a scan, so this guard is what blocks a
        // second, overlapping scan.
        if (scanRunning) {
            statusLabel.setText("Discovery already running");
            return;
        }

        scanRunning = true;
        // Disabled before the worker starts and re-enabled in done(), whatever the outcome.
        jButtonSearch.setEnabled(false);

        String searchText;

        if (scanType == ScanType.NETWORK) {
            searchText = "Searching network...";
        } else if (scanType == ScanType.SSDP) {
            searchText = "Searching via SSDP...";
        } else {
            searchText = "Searching...";
        }

        statusLabel.setText(searchText);
        // The spinner fills devicesPanel until done() replaces it with buttons or an error
        // message.
        showDiscoverySpinner(searchText);

        SwingWorker<List<DeviceInfo>, Void> worker = new SwingWorker<>() {
            @Override
            protected List<DeviceInfo> doInBackground() throws Exception {
                // Both scanners run on the worker thread, so the window stays responsive while
                // they block.
                if (scanType == ScanType.NETWORK) {
                    return new OldScanner().scan();
                } else if (scanType == ScanType.SSDP) {
                    return new SSDPClient().scan();
                }

                return Collections.emptyList();
            }

            @Override
            protected void done() {
                try {
                    // get() returns the scan result, or rethrows a scanner failure as an
                    // ExecutionException.
                    List<DeviceInfo> devices = get();
                    fillDeviceButtons(devices);
                    // For a non-empty list, the reachability worker later overwrites this text
                    // with the reachable count.
                    statusLabel.setText("Found devices: " + devices.size());
                } catch (InterruptedException ex) {
                    // Sets the interrupt flag again so the interruption is not lost.
                    Thread.currentThread().interrupt();
                    statusLabel.setText("Discovery interrupted");
                    showDiscoveryError("Discovery interrupted");
                } catch (ExecutionException ex) {
                    statusLabel.setText("Discovery failed");
                    showDiscoveryError("Discovery failed");
                    ex.printStackTrace();
                } finally {
                    // Placed in finally so that a failure inside fillDeviceButtons still releases
                    // the guard and the button.
                    scanRunning = false;
                    jButtonSearch.setEnabled(true);
                }
            }
        };
        worker.execute();
    }

    /** Setup of the GUI 
    */
    private void initComponents() {

        // Creates every component before any is configured, because the toolbar, panels and menus
        // refer to each other below.
        jTab = new javax.swing.JTabbedPane();
        jPanDashboard = new javax.swing.JPanel();
        jToolBar = new javax.swing.JToolBar();
        jButtonSearch = new javax.swing.JButton();
        jSeparator = new javax.swing.JToolBar.Separator();
        jButtonDealersAdmin = new javax.swing.JButton();
        jButtonHelp = new javax.swing.JButton();
        jButtonFaq = new javax.swing.JButton();
        statusLabel = new javax.swing.JLabel();
        devicesPanel = new javax.swing.JPanel();
        jMenuBar = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemQuit = new javax.swing.JMenuItem();
        jMenuNetwork = new javax.swing.JMenu();
        jMenuItemFullScan = new javax.swing.JMenuItem();
        jMenuItemNetworkStatus = new javax.swing.JMenuItem();
        jMenuHelp = new javax.swing.JMenu();
        jMenuItemAbout = new javax.swing.JMenuItem();
        
        // The constructor later replaces this with EXIT_ON_CLOSE.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // localized resources
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("melvavo/Bundle");
        setTitle(bundle.getString("FrmNavigator.title"));

        jTab.setMinimumSize(new java.awt.Dimension(1024, 670));
        jTab.setPreferredSize(new java.awt.Dimension(1024, 670));

        jPanDashboard.setBackground(new java.awt.Color(106, 124, 130));
        // AbsoluteLayout places each child at the x, y, width and height given in its constraints.
        // The bounds it computes during pack() are later copied by
        // replaceDashboardPanelWithPaintPanel.
        jPanDashboard.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jToolBar.setFloatable(true);
        jToolBar.setRollover(true);

        jButtonSearch.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melvavo/images/networksearch.png"))); // NOI18N
        jButtonSearch.setToolTipText(bundle.getString("FrmNavigator.jButtonSearch.toolTipText"));
        jButtonSearch.setFocusable(false);
        jButtonSearch.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonSearch.setMaximumSize(new java.awt.Dimension(34, 34));
        jButtonSearch.setMinimumSize(new java.awt.Dimension(34, 34));
        jButtonSearch.setPreferredSize(new java.awt.Dimension(34, 34));
        jButtonSearch.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonSearch.addActionListener(this::jButtonSearchActionPerformed);
        jToolBar.add(jButtonSearch);
        jToolBar.add(jSeparator);

        jButtonDealersAdmin.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melvavo/images/manageaccounts.png"))); // NOI18N
        jButtonDealersAdmin.setToolTipText(bundle.getString("FrmNavigator.jButtonDealersAdmin.toolTipText"));
        jButtonDealersAdmin.setFocusable(false);
        jButtonDealersAdmin.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonDealersAdmin.setMaximumSize(new java.awt.Dimension(34, 34));
        jButtonDealersAdmin.setMinimumSize(new java.awt.Dimension(34, 34));
        jButtonDealersAdmin.setPreferredSize(new java.awt.Dimension(34, 34));
        jButtonDealersAdmin.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonDealersAdmin.addActionListener(this::jButtonDealersAdminActionPerformed);
        jToolBar.add(jButtonDealersAdmin);

        jButtonHelp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melvavo/images/help.png"))); // NOI18N
        jButtonHelp.setFocusable(false);
        jButtonHelp.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonHelp.setMaximumSize(new java.awt.Dimension(34, 34));
        jButtonHelp.setMinimumSize(new java.awt.Dimension(34, 34));
        jButtonHelp.setPreferredSize(new java.awt.Dimension(34, 34));
        jButtonHelp.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonHelp.addActionListener(this::jButtonHelpActionPerformed); 
        jToolBar.add(jButtonHelp);

        jButtonFaq.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melvavo/images/globe.png"))); // NOI18N
        jButtonFaq.setToolTipText(bundle.getString("FrmNavigator.jButtonFaq.toolTipText"));
        jButtonFaq.setFocusable(false);
        jButtonFaq.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonFaq.setMaximumSize(new java.awt.Dimension(34, 34));
        jButtonFaq.setMinimumSize(new java.awt.Dimension(34, 34));
        jButtonFaq.setPreferredSize(new java.awt.Dimension(34, 34));
        jButtonFaq.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonFaq.addActionListener(this::jButtonFaqActionPerformed);
        jToolBar.add(jButtonFaq);

        // Toolbar across the full 1024 width at the top, 40 pixels high.
        jPanDashboard.add(jToolBar, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 1024, 40));

        statusLabel.setBackground(new java.awt.Color(255, 255, 255));
        statusLabel.setForeground(new java.awt.Color(255, 255, 255));
        statusLabel.setText(bundle.getString("FrmNavigator.statusLabel.text")); 
        jPanDashboard.add(statusLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 640, 1000, 20));

        devicesPanel.setBackground(new java.awt.Color(255, 255, 255));
        devicesPanel.setMaximumSize(new java.awt.Dimension(300, 600));
        devicesPanel.setMinimumSize(new java.awt.Dimension(300, 600));
        devicesPanel.setOpaque(false);
        devicesPanel.setPreferredSize(new java.awt.Dimension(300, 600));
        // A left-aligned FlowLayout wraps the 120 pixel device buttons into rows within the panel
        // width.
        devicesPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        // The width and height in these constraints (370 by 540) set the panel's bounds, not the
        // 300 by 600 sizes set on it above.
        jPanDashboard.add(devicesPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 100, 370, 540));

        jTab.addTab(bundle.getString("FrmNavigator.jPanDashboard.TabConstraints.tabTitle"), jPanDashboard); // NOI18N

        getContentPane().add(jTab, java.awt.BorderLayout.CENTER);

        jMenuFile.setText(bundle.getString("FrmNavigator.jMenuFile.text"));

        jMenuItemQuit.setText(bundle.getString("FrmNavigator.jMenuItemQuit.text"));
        jMenuItemQuit.addActionListener(this::jMenuItemQuitActionPerformed);
        jMenuFile.add(jMenuItemQuit);

        jMenuBar.add(jMenuFile);

        jMenuNetwork.setText(bundle.getString("FrmNavigator.jMenuNetwork.text"));

        jMenuItemFullScan.setText(bundle.getString("FrmNavigator.jMenuItemFullScan.text"));
        jMenuItemFullScan.addActionListener(this::jMenuItemFullScanActionPerformed);
        jMenuNetwork.add(jMenuItemFullScan);

        jMenuItemNetworkStatus.setText(bundle.getString("FrmNavigator.jMenuItemNetworkStatus.text"));
        jMenuItemNetworkStatus.addActionListener(this::jMenuItemNetworkStatusActionPerformed);
        jMenuNetwork.add(jMenuItemNetworkStatus);

        jMenuBar.add(jMenuNetwork);
        jMenuHelp.setText(bundle.getString("FrmNavigator.jMenuHelp.text"));

        jMenuItemAbout.setText(bundle.getString("FrmNavigator.jMenuItemAbout.text"));
        jMenuItemAbout.addActionListener(this::jMenuItemAboutActionPerformed);
        jMenuHelp.add(jMenuItemAbout);

        jMenuBar.add(jMenuHelp);
        setJMenuBar(jMenuBar);
        // pack() lays out the dashboard once, which gives its children the bounds the panel swap
        // depends on; the constructor then sets the final frame size.
        pack();

    }

    /**
     * Swaps the dashboard for a panel that paints the background image, moving every child across
     * with its current bounds.
     */
    private void replaceDashboardPanelWithPaintPanel() {
        JPanel newDash = new JPanel(){
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                // Without an image, only the plain background colour set below is painted.
                if (dashboardBg == null) return;

                int pw = getWidth();
                int ph = getHeight();

                // Width and height are -1 while the image is not yet loaded; passing this panel as
                // observer repaints it once loading finishes, and the guard skips drawing until
                // then.
                int iw = dashboardBg.getWidth(this);
                int ih = dashboardBg.getHeight(this);
                if (iw <= 0 || ih <= 0) return;

                // Scale image width to panel width (keine Verzerrung)
                int drawW = pw;
                // Keeps the aspect ratio: a 2048 by 512 image in a 1024 wide panel is drawn 1024
                // by 256.
                int drawH = (int) Math.round((double) ih * drawW / iw);

                // align above bottom edge
                int x = 0;
                // The image sits flush with the bottom edge; when it is taller than the panel, y
                // goes negative and the top is cut off.
                int y = ph - drawH;

                // draw image
                g.drawImage(dashboardBg, x, y, drawW, drawH, this);
            }
        };
        
        // take care: null-Layout => es funktioniert nur, wenn newDash im null-Layout bleibt!
        newDash.setBackground(jPanDashboard.getBackground());
        newDash.setLayout(null);

        // copy all kids & bounds
        for (Component c : jPanDashboard.getComponents()) {
            // The bounds come from the AbsoluteLayout pass during pack(); a null layout never sets
            // bounds, so without copying them the children would have zero size. getComponents
            // returns an array, so removing children inside the loop does not skip any.
            java.awt.Rectangle b = c.getBounds(); // vorher sichern!
            jPanDashboard.remove(c);              // vom alten Panel lösen
            c.setBounds(b);                        // Bounds wieder setzen
            newDash.add(c);                        // im neuen null-Layout lassen
        }

        // swap in tab
        int idx = jTab.indexOfComponent(jPanDashboard);
        // Puts the new panel at the dashboard's tab index, so the tab keeps its title and
        // position.
        jTab.setComponentAt(idx, newDash);
        // Reassigned so the tab change listener and later code refer to the painting panel.
        jPanDashboard = newDash;

        newDash.revalidate();
        newDash.repaint();
    }

    /*
     * Markup of the Spinner around the searching-note
     *
     * @param text Searching..., Searching network..., Searching via SSDP...
     */
    private void showDiscoverySpinner(String text) {
        // Whatever is in the panel is removed; fillDeviceButtons or showDiscoveryError later
        // removes the spinner the same way.
        devicesPanel.removeAll();

        JPanel spinnerPanel = new JPanel();
        spinnerPanel.setOpaque(false);
        spinnerPanel.setLayout(new BoxLayout(spinnerPanel, BoxLayout.Y_AXIS));
        // Preferred size for the flow layout of devicesPanel; the maximum size on the bar below
        // keeps BoxLayout from stretching it across the panel.
        spinnerPanel.setPreferredSize(new Dimension(220, 120));

        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        progress.setStringPainted(false);
        progress.setPreferredSize(new Dimension(180, 18));
        progress.setMaximumSize(new Dimension(180, 18));
        // Both children use centre alignment, so the Y-axis BoxLayout centres them on the same
        // vertical line.
        progress.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setForeground(Color.WHITE);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);

        spinnerPanel.add(Box.createVerticalStrut(20));
        spinnerPanel.add(progress);
        spinnerPanel.add(Box.createVerticalStrut(12));
        spinnerPanel.add(label);

        devicesPanel.add(spinnerPanel);
        devicesPanel.revalidate();
        devicesPanel.repaint();
    }

    /*
     * Start SSDP discovery
     */
    private void jButtonSearchActionPerformed(ActionEvent evt) {
        // The toolbar button always scans via SSDP; the full network scan is available only from
        // the menu.
        startScan(ScanType.SSDP);
    }

    /*
     * Open FAQ in a new tab
     */
    private void jButtonFaqActionPerformed(ActionEvent evt) {
        // The fixed title makes repeated clicks reuse the same tab.
        openUrlInTab("FAQ", "https://www.vendor.example/en/blogs/faq");
    }

    /*
     * Open Dealers Admin in a new tab
     */  
    private void jButtonDealersAdminActionPerformed(ActionEvent evt) {
        openUrlInTab("Dealers Admin", "https://www.portal.example/production/login.tcl");
    }

    /*
     * Quit
     */  
    private void jMenuItemQuitActionPerformed(ActionEvent evt) {
        // Quits only after a Yes; System.exit ends the JVM with status 0.
        int result = JOptionPane.showConfirmDialog(
                this,
                "Do you really want to quit the application?",
                "Quit",
                JOptionPane.YES_NO_OPTION
        );

        if (result == JOptionPane.YES_OPTION) {
            System.exit(0);
        }
    }

   /*
    * Open online or offline documentation in a tab
    */
    private void jButtonHelpActionPerformed(ActionEvent evt) {
        // The probe runs inside this listener on the event thread, so the window does not respond
        // until the HEAD request returns or its 2 second timeouts pass.
        String url = "https://docs.vendor.example/";
            if (isUrlReachable(url)) {
                openUrlInTab("Manual", url);
            } else {
                // Falls back to a page bundled with the application; if that resource is missing,
                // the click does nothing.
                URL local = getClass().getResource("/melvavo/html/offline.html");
                if (local != null) {
                    openUrlInTab("Docs Offline", local.toString());
                    return;
                }
            }
    }

   /*
    * Show the about dialog
    */
    private void jMenuItemAboutActionPerformed(ActionEvent evt) {
        // setVisible comes last, so the size and the non-resizable setting apply before the dialog
        // shows.
        DlgAbout dlg = new DlgAbout(this, true); 
        dlg.setLocationRelativeTo(this);
        dlg.setSize(512, 530);
        dlg.setResizable(false);
        dlg.setVisible(true);
    }

   /*
    * Start full network scan
    */
    private void jMenuItemFullScanActionPerformed(ActionEvent evt) {
        // The only entry point for ScanType.NETWORK.
        startScan(ScanType.NETWORK);
    }

   /*
    * Show current network status 
    */
    private void jMenuItemNetworkStatusActionPerformed(ActionEvent evt) {
        // Configured in the same order as the about dialog, with the same fixed 512 by 530 size.
        DlgNetworkstatus dlg = new DlgNetworkstatus(this, true);
        dlg.setLocationRelativeTo(this);
        dlg.setSize(512, 530);
        dlg.setResizable(false);
        dlg.setVisible(true);
    }

   /*
    * Returns the first of the given Strings that is not blank, trimmed, or null
    */
    private String firstNonBlank(String... values) {
        // Returns the first value that is not blank, trimmed, so firstNonBlank("  ", null, " Cube
        // ") gives "Cube"; if every value is null or blank, it returns null.
        for (String value : values) {
            if (!isBlank(value)) {
                return value.trim();
            }
        }
        return null;
    }

   /*
    * Checks if the given String is null or blank
    */
    private boolean isBlank(String value) {
        // Strings of only spaces or control characters count as blank, since trim removes every
        // character up to the space character.
        return value == null || value.trim().isEmpty();
    }

   /*
    * Escapes HTML Tags
    */
    private String escapeHtml(String value) {
        if (value == null) {
            return "";
        }

        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time: "a<b&c" becomes "a&lt;b&amp;c".
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

   /*
    * Returns the default URL of the device web frontend
    *
    * @param ip of the device web frontend
    */
    private String buildDefaultWebUrl(String ip) {
        // Returns null, not a partial URL, for a blank IP, so firstNonBlank in openInBrowser moves
        // past it.
        return isBlank(ip) ? null : "http://" + ip + "/";
    }

    /**
     * Starts the application
     */
    public static void main(String[] args) {
        // Builds and shows the frame on the event dispatch thread, where all Swing calls in this
        // class run except the worker background methods.
        SwingUtilities.invokeLater(() -> new FrmNavigator().setVisible(true));
    }

    // UI Components Variables of the GUI
    private JPanel devicesPanel;
    private JButton jButtonSearch;
    private JButton jButtonFaq;
    private JButton jButtonDealersAdmin;
    private JButton jButtonHelp;
    private JMenu jMenuFile;
    private JMenu jMenuHelp;
    private JMenu jMenuNetwork;
    private JMenuBar jMenuBar;
    private JMenuItem jMenuItemAbout;
    private JMenuItem jMenuItemFullScan;
    private JMenuItem jMenuItemQuit;
    private JMenuItem jMenuItemNetworkStatus;
    /**
     * Not final, because replaceDashboardPanelWithPaintPanel replaces it with the painting panel
     * after initComponents.
     */
    private JPanel jPanDashboard;
    private JToolBar.Separator jSeparator;
    private JTabbedPane jTab;
    private JToolBar jToolBar;
    private JLabel statusLabel;
}
