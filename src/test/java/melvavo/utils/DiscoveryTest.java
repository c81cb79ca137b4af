package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The scanners and the reachability check inside the test LAN (stubs/testlan.sh), against its two stand-in devices
 * and a foreign answer that this test gives itself
 */
class DiscoveryTest {

    @Test
    void udpDiscoveryReturnsTheDevicesAndSkipsOtherAnswers() throws Exception {
        // With address reuse set, this socket shares port 45892 with the devices and answers the
        // scanner's first request with JSON of another type.
        try (DatagramSocket printer = new DatagramSocket(null)) {
            printer.setReuseAddress(true);
            printer.bind(new InetSocketAddress(45892));
            answerOnce(printer, "{\"type\":\"printer-discovery-response\",\"title\":\"Printer\",\"ip\":\"10.213.0.2\"}");

            List<DeviceInfo> devices = new NetworkScanner().scan();

            // The SmartCube is expected before the Velobox, each found on eth0 of type LAN, with
            // every field filled from the device's reply.
            assertEquals(List.of(
                    "10.213.0.12 SmartCube 18 smartcube18 18 1.9.0 SmartCube http://10.213.0.12/ eth0 LAN",
                    "10.213.0.11 Velobox 17 velobox17 17 2.4.1 Velobox http://10.213.0.11/ eth0 LAN"),
                    devices.stream().map(d -> d.getIp() + " " + d.getTitle() + " " + d.getHostName() + " "
                            + d.getSerialNumber() + " " + d.getFirmwareVersion() + " " + d.getDeviceType() + " "
                            + d.getWebUrl() + " " + d.getInterfaceName() + " " + d.getInterfaceType())
                            .collect(Collectors.toList()));
        }
    }

    @Test
    void udpDiscoveryWaitsForEveryInterface() throws Exception {
        /* eight interfaces more than eth0, so that its discovery waits behind two rounds of the others */
        try {
            // Each veth pair makes two interfaces, so the four pairs create extra1 to extra8.
            for (int n = 1; n <= 8; n += 2) {
                ip("link add extra" + n + " type veth peer name extra" + (n + 1));
            }
            for (int n = 1; n <= 8; n++) {
                // Each extra interface gets its own /24 with a broadcast address, giving discovery
                // eight more interfaces to send on.
                ip("addr add 10.214." + n + ".2/24 brd + dev extra" + n);
                ip("link set extra" + n + " up");
            }
            // The two devices on eth0 must still be returned, in this order, although eth0 is
            // queued behind the extras.
            List<String> ips = new NetworkScanner().scan().stream().map(DeviceInfo::getIp).collect(Collectors.toList());
            assertEquals(List.of("10.213.0.12", "10.213.0.11"), ips);
        } finally {
            // Deleting one end of a veth pair also removes its peer, so four deletions remove all
            // eight interfaces.
            for (int n = 1; n <= 8; n += 2) {
                ip("link del extra" + n);
            }
        }
    }

    @Test
    void fullScanOfLinkLocalNetworkStopsItsProbesWhenItsThreeMinutesAreUp() throws Exception {
        /* 169.254.0.0/16 takes longer than three minutes to sweep */
        ip("addr add 169.254.1.2/16 dev eth0");
        try {
            // scan() must return once its time limit ends, and 5 s later no thread named with the
            // "pool-" prefix may remain; Executors' default thread factory gives its threads names
            // with that prefix.
            new OldScanner().scan();
            Thread.sleep(5000);
            assertEquals(List.of(), Thread.getAllStackTraces().keySet().stream()
                    .map(Thread::getName).filter(name -> name.startsWith("pool-")).collect(Collectors.toList()));
        } finally {
            ip("addr del 169.254.1.2/16 dev eth0");
        }
    }

    @Test
    void ssdpAnswerWithoutLocationIsSkippedAndTheOthersCount() throws Exception {
        // Joins the SSDP group on eth0 and answers the first M-SEARCH with a reply that has no
        // LOCATION; the client must drop it and still list both devices.
        try (MulticastSocket broken = new MulticastSocket(1900)) {
            broken.joinGroup(new InetSocketAddress("239.255.255.250", 0), NetworkInterface.getByName("eth0"));
            answerOnce(broken, "HTTP/1.1 200 OK\r\nX-STATION-ID: 99\r\nX-DEVICE-KIND: Velobox\r\n\r\n");

            // The addresses are sorted first, because this test does not fix the order of SSDP
            // answers.
            List<String> ips = new SSDPClient().scan().stream().map(DeviceInfo::getIp).sorted().collect(Collectors.toList());

            assertEquals(List.of("10.213.0.11", "10.213.0.12"), ips);
        }
    }

    @Test
    void reachabilityTellsAnsweringFrontendFromSilentAddress() {
        assertTrue(NetworkReachability.checkVelobox("10.213.0.11").isReachable());
        NetworkReachability.ReachabilityResult silent = NetworkReachability.checkVelobox("10.213.0.99");
        assertFalse(silent.isReachable());
        assertTrue(silent.getMessage().startsWith("Not reachable"), silent.getMessage());
    }

    /** Runs the ip command inside the test LAN's namespace, where the test JVM runs */
    private static void ip(String args) throws Exception {
        // The arguments are split on single spaces, so none may contain a space; the call blocks
        // until the command ends and its output goes to the test console.
        new ProcessBuilder(("ip " + args).split(" ")).inheritIO().start().waitFor();
    }

    /** Answers the first request that reaches the socket, as a device of another kind would */
    private static void answerOnce(DatagramSocket socket, String answer) {
        new Thread(() -> {
            try {
                DatagramPacket request = new DatagramPacket(new byte[4096], 4096);
                socket.receive(request);
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
            } catch (Exception e) {
                // the socket was closed before a request came: the scan's assertions tell
            }
        }).start();
    }
}
