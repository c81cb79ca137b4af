package melvavo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Information about the application build
 */
public final class AppInfo {

    /**
     * Read once, when the class loads; later changes to the resource are not seen while the
     * program runs.
     */
    private static final String VERSION = readVersion();

    private AppInfo() {
    }

    /**
     * Returns the version of this build, as the pom gives it; never null
     */
    public static String getVersion() {
        return VERSION;
    }

    private static String readVersion() {
        Properties props = new Properties();
        try (InputStream in = AppInfo.class.getResourceAsStream("/melvavo/app.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            // fall through to the default
        }
        // A missing resource, an unreadable file or an absent key all give "unknown", so
        // getVersion never returns null.
        return props.getProperty("version", "unknown");
    }
}
