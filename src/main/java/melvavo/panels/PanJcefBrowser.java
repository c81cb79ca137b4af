package melvavo.panels;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import javax.swing.JPanel;

import me.friwi.jcefmaven.CefAppBuilder;
import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;

/**
 * Panel with an embedded JCEF browser. All tabs share one CefApp and CefClient,
 * made when the first tab opens. The JVM must run with libjsig.so preloaded.
 */
public class PanJcefBrowser extends JPanel {

    /**
     * Shared by every tab; it is created lazily in getClient under the class lock and never
     * replaced.
     */
    private static CefClient client;

    private final CefBrowser browser;

    /**
     * @param url URL to load
     */
    public PanJcefBrowser(String url) {
        super(new BorderLayout());
        // Both false: the browser renders into a native window, matching
        // windowless_rendering_enabled = false in getClient, and is not transparent.
        browser = getClient().createBrowser(toBrowserUrl(url), false, false);
        // the native window is placed by the bounds inside this panel: it must sit at (0,0)
        add(browser.getUIComponent(), BorderLayout.CENTER);
    }

    /**
     * Navigates this tab's browser to the given URL
     */
    public void loadUrl(String url) {
        browser.loadURL(toBrowserUrl(url));
    }

    /** Chromium can't read jar: URLs: a page packed in the program's jar is handed over as a data: URL */
    private static String toBrowserUrl(String url) {
        if (!url.startsWith("jar:")) {
            return url;
        }
        // The whole page is read into memory and base64 encoded, so links relative to it can't
        // resolve to other entries of the jar.
        try (InputStream in = new URL(url).openStream()) {
            return "data:text/html;charset=utf-8;base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            // On a read error the jar: URL is passed on unchanged.
            return url;
        }
    }

    /**
     * Synchronized so that two tabs opened at once don't each build a CefApp.
     */
    private static synchronized CefClient getClient() {
        if (client == null) {
            try {
                CefAppBuilder builder = new CefAppBuilder();
                builder.getCefSettings().windowless_rendering_enabled = false;
                builder.addJcefArgs("--no-sandbox", "--disable-gpu");
                CefApp app = builder.build();
                client = app.createClient();
                // without a message router the renderer processes crash and the page stays white
                client.addMessageRouter(CefMessageRouter.create());
            } catch (Exception e) {
                // A failed start is not cached: client stays null and the next tab tries again.
                throw new IllegalStateException("Could not start the embedded browser", e);
            }
        }
        return client;
    }
}
