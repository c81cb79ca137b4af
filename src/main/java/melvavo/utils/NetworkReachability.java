/*
 * Decides whether a device's web frontend answers by sending one HTTP HEAD to port 80 at path "/".
 * It wraps the outcome as a reachable flag plus a readable message, and any failure becomes a
 * result instead of an exception.
 */
package melvavo.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks whether a device's web frontend answers
 */
public final class NetworkReachability {

    /**
     * Used for both the connect timeout and the read timeout, so a silent address costs about 1.5
     * s to fail to connect.
     */
    private static final int TIMEOUT_MS = 1500;

    private NetworkReachability() {
    }

    /**
     * Checks whether the web frontend at http://ip/ answers within short timeouts
     *
     * @param ip address of the device
     */
    public static ReachabilityResult checkVelobox(String ip) {
        try {
            // The multi-argument URI constructor quotes illegal characters and puts brackets
            // around an IPv6 literal; a host it cannot accept raises URISyntaxException, which is
            // caught below.
            HttpURLConnection conn = (HttpURLConnection) new URI("http", null, ip, 80, "/", null, null)
                    .toURL().openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("HEAD");
            // The request is sent here, and a refused connection or a timeout throws IOException
            // at this call.
            int code = conn.getResponseCode();
            conn.disconnect();

            // Any 2xx or 3xx code counts as reachable; for example 404 or 500 does not, and the
            // code is kept in the message.
            if (code >= 200 && code < 400) {
                return new ReachabilityResult(true, "Web frontend reachable (HTTP " + code + ")");
            }
            return new ReachabilityResult(false, "Web frontend answered HTTP " + code);
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            // The message is "Not reachable: " plus the exception text, and the tests check that
            // prefix.
            return new ReachabilityResult(false, "Not reachable: " + e.getMessage());
        }
    }

    /** Result of one reachability check */
    public static final class ReachabilityResult {
        private final boolean reachable;
        private final String message;

        private ReachabilityResult(boolean reachable, String message) {
            this.reachable = reachable;
            this.message = message;
        }

        public boolean isReachable() {
            return reachable;
        }

        public String getMessage() {
            return message;
        }
    }
}
