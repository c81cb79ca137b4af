/*
 * Stand-in for a Velobox or SmartCube device, for the test LAN (stubs/testlan.sh); the real devices are hardware.
 * It answers what the program asks of a device, from its own configuration and the request:
 * SSDP M-SEARCH on 239.255.255.250:1900, the UDP discovery on port 45892 and its web frontend on <ip>:80.
 *
 * Usage: java stubs/VeloboxDevice.java <ip> <station id> <Velobox|SmartCube> <host name> <firmware version>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VeloboxDevice {

    private static final String SSDP_ST = "urn:velometrik:device:velobox:1";
    private static final Pattern ST_HEADER = Pattern.compile("(?im)^ST:\\s*(\\S+)\\s*$");
    private static final Pattern REQUEST_TYPE = Pattern.compile("\"type\"\\s*:\\s*\"velobox-discovery-request\"");

    private final String ip;
    private final String station;
    private final String kind;
    private final String hostName;
    private final String firmware;

    VeloboxDevice(String[] args) {
        ip = args[0];
        station = args[1];
        kind = args[2];
        hostName = args[3];
        firmware = args[4];
    }

    public static void main(String[] args) throws Exception {
        VeloboxDevice device = new VeloboxDevice(args);
        InetAddress address = InetAddress.getByName(device.ip);

        MulticastSocket ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 0), NetworkInterface.getByInetAddress(address));
        DatagramSocket discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(45892));
        DatagramSocket replies = new DatagramSocket(new InetSocketAddress(address, 0));

        new Thread(() -> device.serve(ssdp, replies, true)).start();
        new Thread(() -> device.serve(discovery, replies, false)).start();

        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", device::page);
        http.start();
        System.out.println(device.title() + " answers on " + device.ip);
    }

    private String title() {
        return kind + " " + station;
    }

    /** Answers each SSDP search or discovery request that asks for this kind of device */
    private void serve(DatagramSocket in, DatagramSocket out, boolean ssdp) {
        byte[] buf = new byte[8192];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                in.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String answer = ssdp ? ssdpAnswer(request) : discoveryAnswer(request);
                if (answer != null) {
                    reply(out, packet.getSocketAddress(), answer);
                }
            } catch (IOException e) {
                System.err.println("Request failed: " + e.getMessage());
            }
        }
    }

    private String ssdpAnswer(String request) {
        Matcher st = ST_HEADER.matcher(request);
        if (!request.startsWith("M-SEARCH") || !st.find()
                || !(st.group(1).equals(SSDP_ST) || st.group(1).equals("ssdp:all"))) {
            return null;
        }
        return "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "LOCATION: http://" + ip + "/\r\n"
                + "ST: " + SSDP_ST + "\r\n"
                + "USN: uuid:" + hostName + "::" + SSDP_ST + "\r\n"
                + "X-STATION-ID: " + station + "\r\n"
                + "X-APP-VERSION: " + firmware + "\r\n"
                + "X-HOSTNAME: " + hostName + "\r\n"
                + "X-DEVICE-KIND: " + kind + "\r\n\r\n";
    }

    private String discoveryAnswer(String request) {
        if (!REQUEST_TYPE.matcher(request).find()) {
            return null;
        }
        return "{\"type\":\"velobox-discovery-response\""
                + ",\"ip\":" + quote(ip)
                + ",\"title\":" + quote(title())
                + ",\"hostname\":" + quote(hostName)
                + ",\"serialNumber\":" + quote(station)
                + ",\"firmwareVersion\":" + quote(firmware)
                + ",\"deviceType\":" + quote(kind)
                + ",\"webUrl\":" + quote("http://" + ip + "/") + "}";
    }

    private void reply(DatagramSocket out, SocketAddress to, String answer) throws IOException {
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        out.send(new DatagramPacket(data, data.length, to));
        System.out.println("Answered " + to + ": " + answer.lines().findFirst().orElse(""));
    }

    /** The web frontend: one page whose title names the kind and the station */
    private void page(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String html = "<!DOCTYPE html><html><head><title>" + title() + "</title></head><body>"
                + "<h1>" + title() + "</h1><p>Host " + hostName + ", firmware " + firmware + ", address " + ip + "</p>"
                + "</body></html>";
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
