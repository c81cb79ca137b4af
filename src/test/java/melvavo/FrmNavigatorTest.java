package melvavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import melvavo.dialogs.DlgAbout;
import melvavo.dialogs.DlgNetworkstatus;
import melvavo.panels.PanJcefBrowser;
import melvavo.styles.CloseableTabHeader;
import melvavo.styles.RoundButton;

/**
 * The program's jobs as a user starts them, inside the test LAN (stubs/testlan.sh) with its two stand-in devices
 */
class FrmNavigatorTest {

    /**
     * This is the status text expected once both devices were found and both passed the
     * reachability check, and several tests wait for it before they act.
     */
    private static final String ALL_FOUND = "Found devices: 2 / reachable: 2";

    private static FrmNavigator frame;

    @BeforeAll
    static void start() throws Exception {
        // Swing needs the frame built and shown on the event dispatch thread, and invokeAndWait
        // keeps every test from starting before frame is set.
        SwingUtilities.invokeAndWait(() -> {
            frame = new FrmNavigator();
            frame.setVisible(true);
        });
    }

    @Test
    void ssdpDiscoveryAtStartAndBySearchButtonShowsEveryDevice() throws Exception {
        // Discovery is expected to run at start without a click, so the test first only waits for
        // its result.
        waitFor(() -> ALL_FOUND.equals(status()));
        // SSDP results label each button with host name, address and firmware, separated by HTML
        // line breaks.
        assertDeviceButtons("Velobox17<br>10.213.0.11<br>2.4.1", "Smartcube18<br>10.213.0.12<br>1.9.0");

        click("jButtonSearch");
        // This is read right after invokeAndWait returns, so the search action must set this text
        // before any answer arrives.
        assertEquals("Searching via SSDP...", status());
        waitFor(() -> ALL_FOUND.equals(status()));
        assertDeviceButtons("Velobox17<br>10.213.0.11<br>2.4.1", "Smartcube18<br>10.213.0.12<br>1.9.0");
    }

    @Test
    void fullNetworkScanFindsDevicesByTheirPageTitle() throws Exception {
        // this computer serves a page that names neither Velobox nor SmartCube: not found
        HttpServer other = HttpServer.create(new InetSocketAddress("10.213.0.2", 80), 0);
        other.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Printer</title></head></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        try {
            // Waits for the start-up discovery to finish first, so the status read after the click
            // comes from the full scan.
            waitFor(() -> status().startsWith("Found devices"));
            click("jMenuItemFullScan");
            assertEquals("Searching network...", status());
            waitFor(() -> ALL_FOUND.equals(status()));
            // The full scan labels buttons with the page title, such as "Velobox 17", instead of
            // the SSDP host name, and shows no firmware.
            assertDeviceButtons("Velobox 17<br>10.213.0.11", "SmartCube 18<br>10.213.0.12");
        } finally {
            // stop(0) frees port 80 at once, also when an assertion above failed.
            other.stop(0);
        }
    }

    @Test
    void deviceButtonOpensItsFrontendInOneTabThatCloses() throws Exception {
        waitFor(() -> ALL_FOUND.equals(status()));
        RoundButton velobox = deviceButtons().stream()
                .filter(b -> b.getText().contains("10.213.0.11")).findFirst().orElseThrow();
        JTabbedPane tabs = field("jTab");
        int before = tabs.getTabCount();

        SwingUtilities.invokeAndWait(velobox::doClick);
        assertEquals(before + 1, tabs.getTabCount());
        int index = tabs.getSelectedIndex();
        assertInstanceOf(PanJcefBrowser.class, tabs.getComponentAt(index));

        // A second click on the same device must select its open tab and not add another.
        SwingUtilities.invokeAndWait(velobox::doClick);
        assertEquals(before + 1, tabs.getTabCount());
        assertEquals(index, tabs.getSelectedIndex());

        // The close control is the first button found inside the tab's header component.
        AbstractButton close = find((Container) tabs.getTabComponentAt(index), AbstractButton.class).get(0);
        assertInstanceOf(CloseableTabHeader.class, tabs.getTabComponentAt(index));
        SwingUtilities.invokeAndWait(close::doClick);
        assertEquals(before, tabs.getTabCount());
    }

    @Test
    void toolbarOpensFaqDealersAdminAndOfflineManual() throws Exception {
        JTabbedPane tabs = field("jTab");
        click("jButtonFaq");
        click("jButtonDealersAdmin");
        // the online docs don't answer inside the test LAN
        click("jButtonHelp");
        for (String title : List.of("FAQ", "Dealers Admin", "Docs Offline")) {
            int index = tabs.indexOfTab(title);
            // indexOfTab gives -1 for a missing title, and index 0 is not accepted either.
            assertTrue(index > 0, title);
            assertInstanceOf(PanJcefBrowser.class, tabs.getComponentAt(index));
        }
    }

    @Test
    void aboutShowsVersionAndNetworkStatusListsInterfaces() throws Exception {
        JDialog about = openDialog("jMenuItemAbout", DlgAbout.class);
        assertTrue(find(about, JLabel.class).stream().anyMatch(l -> l.getText().equals("Version " + AppInfo.getVersion())));
        // The version must start with three dot-separated numbers, so AppInfo's "unknown" fallback
        // fails here.
        assertTrue(AppInfo.getVersion().matches("\\d+\\.\\d+\\.\\d+.*"), AppInfo.getVersion());
        closeWith(about, "Close");

        JDialog status = openDialog("jMenuItemNetworkStatus", DlgNetworkstatus.class);
        JTable table = find(status, JTable.class).get(0);
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 1) + " " + table.getValueAt(row, 2)
                    + " " + table.getValueAt(row, 3));
        }
        // Each row is name, state, type and IPv4 joined by spaces, so eth0 must be up, typed LAN
        // and hold 10.213.0.2.
        assertTrue(rows.contains("eth0 up LAN 10.213.0.2"), rows.toString());
        closeWith(status, "Close");
    }

    @Test
    void quitAsksFirstAndNoKeepsRunning() throws Exception {
        JDialog confirm = openDialog("jMenuItemQuit", JDialog.class);
        assertTrue(find(confirm, JOptionPane.class).get(0).getMessage().toString().contains("quit"));
        // Answering No must leave the frame displayable, that is, not disposed.
        closeWith(confirm, "No");
        assertTrue(frame.isDisplayable());
    }

    private static void assertDeviceButtons(String... texts) throws Exception {
        List<RoundButton> buttons = deviceButtons();
        assertEquals(texts.length, buttons.size());
        for (String text : texts) {
            assertTrue(buttons.stream().anyMatch(b -> b.getText().contains(text) && b.isEnabled()), text);
        }
    }

    private static List<RoundButton> deviceButtons() throws Exception {
        return find((JPanel) field("devicesPanel"), RoundButton.class);
    }

    private static String status() {
        try {
            return ((JLabel) field("statusLabel")).getText();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void click(String button) throws Exception {
        AbstractButton b = field(button);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Clicks a menu item that opens a modal dialog, and returns the dialog once it shows */
    private static JDialog openDialog(String menuItem, Class<? extends JDialog> type) throws Exception {
        AbstractButton item = field(menuItem);
        // This uses invokeLater, not invokeAndWait, because showing a modal dialog blocks inside
        // the click until the dialog closes, and waiting for that would hang the test.
        SwingUtilities.invokeLater(item::doClick);
        JDialog[] shown = new JDialog[1];
        // Polls every open window and keeps the last showing one of the type, and the array
        // carries the match out of the lambda.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    shown[0] = (JDialog) w;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static void closeWith(JDialog dialog, String buttonText) throws Exception {
        AbstractButton button = find(dialog, AbstractButton.class).stream()
                .filter(b -> buttonText.equals(b.getText())).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(button::doClick);
        // Waits until the dialog is gone, so a later openDialog for the same type cannot pick it
        // up again.
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * Searches depth-first through the whole component tree; a match that is itself a container is
     * searched too, so nested matches come after their parent.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container container) {
                found.addAll(find(container, type));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws Exception {
        // getDeclaredField sees only fields declared in FrmNavigator itself; a wrong name throws
        // NoSuchFieldException, and a wrong type shows up as ClassCastException at the caller.
        Field f = FrmNavigator.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(frame);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each wait gives up after 30 s with the current status in the message, and it polls every
        // 100 ms off the event thread.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out, status: " + status());
            Thread.sleep(100);
        }
    }
}
