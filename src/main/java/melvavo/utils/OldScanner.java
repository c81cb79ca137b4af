/*
 * Finds devices by brute force: for each local IPv4 network it tries every host address, first
 * with a TCP connect to port 80 and then with an HTTP GET of the root page. It keeps the hosts
 * whose HTML title contains a keyword. getSubnets assumes a /24 network for each address, or the
 * whole 169.254 range for link-local addresses. scan submits one scanIp task per candidate address
 * to an 80-thread pool, and the hits collect in a synchronized list that is copied out when the
 * pool ends.
 */
package melvavo.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class OldScanner {

	private static final String[] KEYWORDS = { "velobox", "smartcube" };
	private static final int THREADS = 80;

	private static class Subnet {
		final String base;       // z.B. "192.168.43."
		final String ifName;     // z.B. "wlan0"
		final String ifDisplayName;
		final String ifType;     // LAN / WLAN / OTHER
		final boolean linkLocal; // true = 169.254.*

		Subnet(String base, String ifName, String ifDisplayName, String ifType, boolean linkLocal) {
			this.base = base;
			this.ifName = ifName;
			this.ifDisplayName = ifDisplayName;
			this.ifType = ifType;
			this.linkLocal = linkLocal;
		}
	}

	/**
	 * Throws IllegalStateException when no usable subnet exists, rather than returning an empty
	 * list.
	 */
	public List<DeviceInfo> scan() throws Exception {

		List<DeviceInfo> results = Collections.synchronizedList(new ArrayList<>());
		List<Subnet> subnets = getSubnets();

		if (subnets.isEmpty()) {
			throw new IllegalStateException("Keine geeigneten IPv4 Subnetze gefunden");
		}

		System.out.println("Gefundene Subnetze:");
		for (Subnet s : subnets) {
			String range = s.linkLocal
					? s.base + "0.0/16"
					: s.base + "1-254";
			System.out.println("  " + range +
					" (Interface " + s.ifName +
					" / " + s.ifDisplayName +
					" / Typ " + s.ifType + ")");
		}

		ExecutorService exec = Executors.newFixedThreadPool(THREADS);

		for (Subnet subnet : subnets) {

			if (subnet.linkLocal) {
				System.out.println("Suche im Link Local Subnetz " + subnet.base +
						"0.0/16 (Interface " + subnet.ifName + ")");

				// The link-local range produces 256 times 254, that is 65,024 tasks, against 254
				// for an ordinary subnet.
				for (int third = 0; third < 256; third++) {
					for (int last = 1; last < 255; last++) {
						String ip = subnet.base + third + "." + last;
						exec.submit(() -> scanIp(subnet, ip, results));
					}
				}
			} else {
				System.out.println("Suche im Subnetz " + subnet.base +
						"1 bis 254 (Interface " + subnet.ifName + ")");

				for (int i = 1; i < 255; i++) {
					String ip = subnet.base + i;
					exec.submit(() -> scanIp(subnet, ip, results));
				}
			}
		}

		exec.shutdown();
		// If the pool has not finished within three minutes, shutdownNow interrupts running probes
		// and drops queued ones; the hits collected so far are still returned.
		if (!exec.awaitTermination(3, TimeUnit.MINUTES)) {
			exec.shutdownNow();
		}
		System.out.println("Scanner: fertig, gefunden " + results.size() + " Veloboxen gesamt");
		return new ArrayList<>(results);
	}

	/**
	 * A 500 ms port probe filters out silent addresses before the slower HTTP request, which is
	 * tried up to twice.
	 */
	private void scanIp(Subnet subnet, String ip, List<DeviceInfo> results) {
		if (!isPortOpen(ip, 80, 500)) return;

		String title = getTitle(ip, 2);
		if (title == null) return;

		String lower = title.toLowerCase(Locale.ROOT);
		// The break after the first matching keyword stops a title that contains both keywords
		// from being added twice.
		for (String key : KEYWORDS) {
			if (lower.contains(key)) {
				System.out.println("Scanner: Treffer \"" + title + "\" auf " + ip +
						" (Interface " + subnet.ifName + " / " + subnet.ifDisplayName +
						" / Typ " + subnet.ifType + ")");
				results.add(new DeviceInfo(
						ip,
						title,
						"",
						"",
						"",
						"0.0.0",
						"",
						subnet.ifName,
						subnet.ifDisplayName,
						subnet.ifType
				));
				break;
			}
		}
	}

	/**
	 * Liest alle "up", nicht-virtuellen Interfaces aus
	 * und bestimmt für jede IPv4-Adresse das passende /24 Subnetz.
	 *
	 * Für 169.254.x.x wird immer ein spezielles Link-Local Subnetz
	 * mit Base "169.254." zurückgegeben.
	 */
	private List<Subnet> getSubnets() throws SocketException {
		List<Subnet> list = new ArrayList<>();

		// This set is shared across interfaces, so when two interfaces share a base, only the
		// first one found is scanned and reported. All link-local addresses collapse into a single
		// entry.
		Set<String> seenBases = new HashSet<>();
		Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

		while (nets.hasMoreElements()) {
			NetworkInterface ni = nets.nextElement();

			if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
				continue;
			}

			String ifName = ni.getName();
			String ifDisp = String.valueOf(ni.getDisplayName());
			String ifType = detectInterfaceType(ni);

			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (!(ia.getAddress() instanceof Inet4Address addr)) {
					continue;
				}

				String ip = addr.getHostAddress();

				if (ip.startsWith("127.")) {
					continue;
				}

				// Link-Local / APIPA: 169.254.x.x
				if (ip.startsWith("169.254.")) {
					String base169 = "169.254.";
					if (seenBases.add(base169)) {
						list.add(new Subnet(base169, ifName, ifDisp, ifType, true));
					}
					continue;
				}

				// Cutting after the last dot turns an address a.b.c.d into the base a.b.c.,
				// whatever the real prefix length is.
				int dot = ip.lastIndexOf('.');
				if (dot > 0) {
					String base = ip.substring(0, dot + 1);
					if (seenBases.add(base)) {
						list.add(new Subnet(base, ifName, ifDisp, ifType, false));
					}
				}
			}
		}
		return list;
	}

	private String detectInterfaceType(NetworkInterface ni) {
		String name = ni.getName() != null ? ni.getName().toLowerCase(Locale.ROOT) : "";
		String disp = ni.getDisplayName() != null ? ni.getDisplayName().toLowerCase(Locale.ROOT) : "";

		if (name.contains("wl") || name.contains("wifi") || name.contains("wlan")
				|| disp.contains("wi-fi") || disp.contains("wlan") || disp.contains("wireless")) {
			return "WLAN";
		}

		if (name.contains("eth") || name.startsWith("en") || disp.contains("ethernet") || disp.contains("lan")) {
			return "LAN";
		}

		return "OTHER";
	}

	/**
	 * Any failure, whether a timeout or a refusal, counts as closed; try-with-resources closes the
	 * socket either way.
	 */
	private boolean isPortOpen(String ip, int port, int timeoutMs) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, port), timeoutMs);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private String getTitle(String ip, int retries) {
		for (int attempt = 0; attempt < retries; attempt++) {
			String title = tryGetTitleOnce(ip);
			if (title != null) return title;
		}
		return null;
	}

	/**
	 * Any exception, including the 800 ms connect or read timeout, yields null so that getTitle
	 * can retry. Only status 200 is read. Lines are joined without separators, and reading stops
	 * at the first line that contains the closing title tag. The tags are searched in a
	 * lower-cased copy, and start plus 7 skips the seven characters of the opening tag, so a title
	 * tag with attributes is not found.
	 */
	private String tryGetTitleOnce(String ip) {
		try {
			URI uri = new URI("http", null, ip, 80, "/", null, null);
			URL url = uri.toURL();
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(800);
			con.setReadTimeout(800);

			int rc = con.getResponseCode();
			if (rc != 200) return null;

			BufferedReader r = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			StringBuilder html = new StringBuilder();
			String line;

			while ((line = r.readLine()) != null) {
				html.append(line);
				if (line.toLowerCase(Locale.ROOT).contains("</title>")) break;
			}

			String lower = html.toString().toLowerCase(Locale.ROOT);
			int start = lower.indexOf("<title>");
			int end = lower.indexOf("</title>");

			if (start >= 0 && end > start) {
				return html.substring(start + 7, end).trim();
			}
		} catch (Exception ignored) { }

		return null;
	}
}
