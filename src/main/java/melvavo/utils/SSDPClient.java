/*
 * Sends an SSDP M-SEARCH multicast for one search target over each usable IPv4 network interface
 * and collects the replies as DeviceInfo records. scan picks the interfaces, then scanInterface
 * gives each one its own socket, sends the request and reads replies until the receive timeout
 * fires. Each reply is split into upper-cased headers, checked, and turned into a device with a
 * display title and an interface type guessed from the interface's names. All interfaces share one
 * map keyed by the IP taken from LOCATION, so a device that answers on several interfaces keeps
 * only the last reply read.
 */
package melvavo.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SSDPClient {

    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    /**
     * The timeout applies to each receive call and starts again after every packet, so an
     * interface's scan ends only after 3 s with no reply.
     */
    private static final int SOCKET_TIMEOUT_MS = 3000;

    /**
     * Header lines end in CRLF and a blank line ends the request. MX 1 asks responders to answer
     * within about a second, well inside the 3 s receive timeout.
     */
    private static final String DISCOVER_MESSAGE =
            "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 1\r\n" +
            "ST: urn:velometrik:device:velobox:1\r\n\r\n";

    /**
     * Interfaces are scanned one after another, so the call takes at least 3 s per usable
     * interface. With no usable interface it returns an empty list. Errors on one interface are
     * logged in scanInterface and do not stop the others.
     */
    public List<DeviceInfo> scan() throws IOException {
        Map<String, DeviceInfo> devicesByIp = new HashMap<>();
        List<NetworkInterface> interfaces = getUsableInterfaces();

        System.out.println("SSDP Scanner: nutzbare Interfaces: " + interfaces.size());

        for (NetworkInterface nif : interfaces) {
            scanInterface(nif, devicesByIp);
        }

        List<DeviceInfo> results = new ArrayList<>(devicesByIp.values());
        System.out.println("SSDP Scanner: fertig, " + results.size() + " Geräte gefunden");
        return results;
    }

    private void scanInterface(NetworkInterface nif, Map<String, DeviceInfo> devicesByIp) {
        // The socket binds to a free port and joins no group, because responders send their
        // replies straight back to the sender's port.
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            // A TTL of 2 lets the request cross at most one router.
            socket.setTimeToLive(2);
            // This must come before sendDiscover so the multicast leaves through this interface.
            socket.setNetworkInterface(nif);

            sendDiscover(socket);

            System.out.println(
                    "SSDP Scanner: M-SEARCH über Interface " +
                            nif.getDisplayName() + " | " + nif.getName() +
                            " | Typ: " + detectInterfaceType(nif) +
                            " | Port: " + socket.getLocalPort()
            );

            receiveResponses(socket, devicesByIp, nif);

        } catch (IOException e) {
            System.err.println("SSDP Scanner: Fehler bei Interface " + nif.getDisplayName() + ": " + e.getMessage());
        }
    }

    private void sendDiscover(MulticastSocket socket) throws IOException {
        InetAddress ssdpAddr = InetAddress.getByName(SSDP_ADDRESS);
        byte[] data = DISCOVER_MESSAGE.getBytes(StandardCharsets.UTF_8);
        DatagramPacket packet = new DatagramPacket(data, data.length, ssdpAddr, SSDP_PORT);
        socket.send(packet);
    }

    // Collects responses until the socket timeout ends the discovery for this interface.
    private void receiveResponses(MulticastSocket socket, Map<String, DeviceInfo> devicesByIp, NetworkInterface nif)
            throws IOException {

        // The loop ends only on SocketTimeoutException. Any other IOException leaves the method
        // and ends this interface's scan in scanInterface.
        while (true) {
            try {
                // A datagram longer than 8192 bytes is cut off; getLength then gives only the
                // bytes that were kept.
                byte[] buf = new byte[8192];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);

                String response = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Map<String, String> headers = parseHeaders(response);

                // A malformed reply is caught here so that it is logged and listening goes on for
                // the remaining replies.
                try {
                    DeviceInfo device = parseDevice(headers, nif);
                    if (device != null) {
                        // A later reply with the same IP replaces the earlier entry, even one
                        // found on another interface.
                        devicesByIp.put(device.getIp(), device);
                    }
                } catch (Exception e) {
                    System.err.println(
                            "SSDP Scanner: ungültige Antwort von " +
                                    packet.getAddress().getHostAddress() +
                                    " auf Interface " + nif.getDisplayName() + ": " + e.getMessage()
                    );
                }

            } catch (SocketTimeoutException e) {
                System.out.println("SSDP Scanner: Discovery abgeschlossen für Interface " + nif.getDisplayName());
                break;
            }
        }
    }

    private List<NetworkInterface> getUsableInterfaces() throws IOException {
        List<NetworkInterface> result = new ArrayList<>();

        Enumeration<NetworkInterface> interfaces =
                NetworkInterface.getNetworkInterfaces();

        while (interfaces.hasMoreElements()) {
            NetworkInterface nif = interfaces.nextElement();

            if (!isUsableInterface(nif)) {
                continue;
            }

            result.add(nif);
        }

        return result;
    }

    /**
     * An interface is usable only if it is up, not loopback, not virtual, supports multicast and
     * has at least one IPv4 address. An IOException raised while checking counts as unusable.
     */
    private boolean isUsableInterface(NetworkInterface nif) {
        try {
            if (!nif.isUp()) return false;
            if (nif.isLoopback()) return false;
            if (nif.isVirtual()) return false;
            if (!nif.supportsMulticast()) return false;

            Enumeration<InetAddress> addresses = nif.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress addr = addresses.nextElement();
                if (addr instanceof Inet4Address) {
                    return true;
                }
            }

            return false;

        } catch (IOException e) {
            return false;
        }
    }

    private Map<String, String> parseHeaders(String response) {
        Map<String, String> headers = new HashMap<>();
        String[] lines = response.split("\\r?\\n");

        for (String line : lines) {
            int idx = line.indexOf(':');
            if (idx > 0) {
                String key = line.substring(0, idx).trim().toUpperCase();
                String value = line.substring(idx + 1).trim();
                headers.put(key, value);
            }
        }

        return headers;
    }

    /**
     * Throws IllegalArgumentException when LOCATION is missing or gives no host; receiveResponses
     * catches it. Missing optional headers get defaults: "Velobox" for the kind, "" for version
     * and hostname, and "?" for the station id when even the hostname yields no digits.
     */
    private DeviceInfo parseDevice(Map<String, String> headers, NetworkInterface nif) {
        String location = headers.get("LOCATION");
        String stationId = headers.get("X-STATION-ID");
        String appVersion = headers.get("X-APP-VERSION");
        String hostName = headers.get("X-HOSTNAME");
        String deviceKind = headers.get("X-DEVICE-KIND");

        if (location == null || location.isBlank()) {
            throw new IllegalArgumentException("LOCATION fehlt");
        }

        URI uri = URI.create(location);
        String ip = uri.getHost();

        if (ip == null || ip.isBlank()) {
            throw new IllegalArgumentException("IP konnte aus LOCATION nicht gelesen werden: " + location);
        }

        if (deviceKind == null || deviceKind.isBlank()) {
            deviceKind = "Velobox";
        }

        // Falls back to the digits in the hostname, for example "velobox-0042" gives "0042".
        if (stationId == null || stationId.isBlank()) {
            stationId = extractStationIdFromHostName(hostName);
        }

        if (stationId == null || stationId.isBlank()) {
            stationId = "?";
        }

        if (appVersion == null) {
            appVersion = "";
        }

        if (hostName == null) {
            hostName = "";
        }

        String title = buildDeviceTitle(deviceKind, stationId, hostName);

        String interfaceName = nif.getName();
        String interfaceDisplayName = nif.getDisplayName();
        String interfaceType = detectInterfaceType(nif);

        System.out.println(
                "SSDP Scanner: Treffer \"" + title +
                        "\" auf " + ip +
                        " | Hostname: " + hostName +
                        " | Interface: " + interfaceDisplayName
        );

        return new DeviceInfo(
                ip,
                title,
                hostName,
                stationId,
                ip,
                appVersion,
                deviceKind,
                interfaceName,
                interfaceDisplayName,
                interfaceType
        );
    }

    /**
     * With kind "smart cube" and id "12" the title is "Smartcube12". If the id is "?" and the
     * hostname is "my box", it is "Mybox". With neither, only the normalized kind is used.
     */
    private String buildDeviceTitle(String deviceKind, String stationId, String hostName) {
        String kind = normalizeDeviceKind(deviceKind);
        String id = normalizeStationId(stationId);

        if (!id.isBlank() && !id.equals("?")) {
            return kind + id;
        }

        if (hostName != null && !hostName.isBlank()) {
            return capitalizeFirst(hostName.replace(" ", "").trim());
        }

        return kind;
    }

    private String normalizeDeviceKind(String deviceKind) {
        if (deviceKind == null || deviceKind.isBlank()) {
            return "Velobox";
        }

        // Removing spaces lets "smart cube" match the "smartcube" case below. Unknown kinds only
        // get their first letter upper-cased.
        String value = deviceKind.trim().replace(" ", "");

        if (value.equalsIgnoreCase("velobox")) {
            return "Velobox";
        }

        if (value.equalsIgnoreCase("smartcube")) {
            return "Smartcube";
        }

        return capitalizeFirst(value);
    }

    private String normalizeStationId(String stationId) {
        if (stationId == null) {
            return "";
        }

        return stationId.trim().replace(" ", "");
    }

    /**
     * Joins every digit anywhere in the name, so "box1-v2" gives "12". Character.isDigit also
     * accepts non-ASCII digits.
     */
    private String extractStationIdFromHostName(String hostName) {
        if (hostName == null || hostName.isBlank()) {
            return "";
        }

        String value = hostName.trim();
        StringBuilder digits = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }

        return digits.toString();
    }

    /**
     * Checks the lower-cased name and display name together. The first matching group wins, in the
     * order WLAN, USB, LAN. That order makes "wlan0" WLAN even though it contains "lan". The bare
     * "en" test catches names such as "en0".
     */
    private String detectInterfaceType(NetworkInterface nif) {
        String name = safeLower(nif.getName());
        String displayName = safeLower(nif.getDisplayName());

        String text = name + " " + displayName;

        if (text.contains("wlan") ||
                text.contains("wi-fi") ||
                text.contains("wifi") ||
                text.contains("wireless") ||
                text.contains("airport")) {
            return "WLAN";
        }

        if (text.contains("usb") ||
                text.contains("rndis") ||
                text.contains("gadget") ||
                text.contains("cdc") ||
                text.contains("ecm")) {
            return "USB";
        }

        if (text.contains("eth") ||
                text.contains("ethernet") ||
                text.contains("lan") ||
                text.contains("en")) {
            return "LAN";
        }

        return "OTHER";
    }

    /**
     * Trims the value, upper-cases its first character and leaves the rest as is. A null or blank
     * value gives "".
     */
    private String capitalizeFirst(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        value = value.trim();

        if (value.length() == 1) {
            return value.toUpperCase();
        }

        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * Turns a null name into "" so the contains tests in detectInterfaceType need no null checks.
     */
    private String safeLower(String value) {
        if (value == null) {
            return "";
        }

        return value.toLowerCase();
    }
}
