/*
 * Finds devices on the local IPv4 networks by broadcasting a small JSON request over UDP from
 * every usable interface address and collecting the JSON replies. scan gets the targets from
 * getTargets and runs discoverOnInterface for each one on its own thread. Each thread sends
 * requests, reads replies with receiveResponses and turns them into DeviceInfo through
 * parseResponse and the hand-written flat JSON reader. All threads add to one shared concurrent
 * map keyed by buildDeviceKey, whose values are then sorted by display name and IP.
 */
package melvavo.utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import melvavo.AppInfo;

public class NetworkScanner {

	private static final int DISCOVERY_PORT = 45892;
	/**
	 * Total listening time per interface, counted from the moment the socket is opened;
	 * discoverOnInterface splits it into REQUEST_RETRIES slices.
	 */
	private static final int DISCOVERY_WINDOW_MS = 1400;
	/**
	 * A short receive timeout makes the receive loop wake up regularly to re-check its deadline
	 * instead of blocking until a reply arrives.
	 */
	private static final int SOCKET_TIMEOUT_MS = 200;
	private static final int REQUEST_RETRIES = 2;
	/**
	 * Receive buffer size; DatagramSocket drops the bytes of a larger datagram beyond this, so an
	 * oversized reply arrives cut off.
	 */
	private static final int MAX_PACKET_SIZE = 4096;

	private static final String REQUEST_TYPE = "velobox-discovery-request";
	private static final String RESPONSE_TYPE = "velobox-discovery-response";
	/**
	 * Lower-case words that containsKeyword looks for in the normalized device type or title.
	 */
	private static final Set<String> KEYWORDS = Set.of("velobox", "smartcube");

	/**
	 * Returns an empty list without starting threads when no interface qualifies. The 2400 ms wait
	 * covers the 1400 ms window plus receive-timeout overrun; if the wait runs out first, the
	 * method goes on with whatever the threads have stored so far.
	 */
	public List<DeviceInfo> scan() throws Exception {
		List<InterfaceTarget> targets = getTargets();
		if (targets.isEmpty()) {
			return List.of();
		}

		// A concurrent map, because every interface thread writes into it at the same time.
		Map<String, DeviceInfo> found = new ConcurrentHashMap<>();
		ExecutorService exec = Executors.newFixedThreadPool(targets.size());
		try {
			for (InterfaceTarget target : targets) {
				exec.submit(() -> discoverOnInterface(target, found));
			}
		} finally {
			exec.shutdown();
			exec.awaitTermination(2400L, TimeUnit.MILLISECONDS);
		}

		List<DeviceInfo> devices = new ArrayList<>(found.values());
		// Sorts by the lower-cased first non-blank of title, host name and IP, with the IP
		// breaking ties; a device with none of these sorts under the empty string.
		devices.sort(Comparator
				.comparing((DeviceInfo d) -> normalize(firstNonBlank(d.getTitle(), d.getHostName(), d.getIp())))
				.thenComparing(d -> normalize(d.getIp())));
		return devices;
	}

	/**
	 * Any exception, such as a bind failure or a reply that throws while being parsed, is logged
	 * here and ends discovery on this interface only; entries already stored stay in the map.
	 */
	private void discoverOnInterface(InterfaceTarget target, Map<String, DeviceInfo> found) {
		// Binding to the interface's own address on an ephemeral port makes the broadcast leave
		// through that interface and brings the replies back to this socket.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(target.localAddress, 0))) {
			socket.setBroadcast(true);
			socket.setSoTimeout(SOCKET_TIMEOUT_MS);

			long overallDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DISCOVERY_WINDOW_MS);
			// With 1400 ms and two retries each slice is 700 ms; the 250 ms floor only matters if
			// those constants change.
			long sliceDuration = Math.max(250L, DISCOVERY_WINDOW_MS / REQUEST_RETRIES);

			for (int attempt = 0; attempt < REQUEST_RETRIES; attempt++) {
				sendDiscoveryRequest(socket, target);
				// Each send is followed by one slice of listening, capped at the overall deadline:
				// about 700 ms after the first request, then the rest of the window after the
				// second.
				long attemptDeadline = Math.min(overallDeadline, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(sliceDuration));
				receiveResponses(socket, target, found, attemptDeadline);
			}

			// Picks up late replies if the attempts ended early; once the slices have used up the
			// window, this loop exits at once.
			receiveResponses(socket, target, found, overallDeadline);
		} catch (Exception e) {
			System.err.println("Discovery failed on " + target.ifName + ": " + e.getMessage());
		}
	}

	private void sendDiscoveryRequest(DatagramSocket socket, InterfaceTarget target) throws Exception {
		String payload = "{"
				+ "\"type\":\"" + REQUEST_TYPE + "\","
				+ "\"app\":\"whereismyvelobox\","
				+ "\"appVersion\":\"" + escapeJson(AppInfo.getVersion()) + "\","
				+ "\"responseFormat\":\"json\""
				+ "}";
		byte[] data = payload.getBytes(StandardCharsets.UTF_8);
		DatagramPacket packet = new DatagramPacket(data, data.length, target.broadcastAddress, DISCOVERY_PORT);
		socket.send(packet);
	}

	/**
	 * Since receive blocks for up to SOCKET_TIMEOUT_MS, the loop can overrun the deadline by about
	 * 200 ms. A timeout just returns to the deadline check, and replies that parseResponse rejects
	 * are skipped.
	 */
	private void receiveResponses(DatagramSocket socket, InterfaceTarget target, Map<String, DeviceInfo> found, long deadlineNanos) throws Exception {
		// One buffer serves every packet; this works because parseResponse copies the bytes into a
		// String before the next receive.
		byte[] buffer = new byte[MAX_PACKET_SIZE];
		while (System.nanoTime() < deadlineNanos) {
			// A fresh packet each round resets its length to the full buffer; an earlier, shorter
			// packet would otherwise have reduced it.
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				continue;
			}

			DeviceInfo info = parseResponse(packet, target);
			if (info == null) {
				continue;
			}

			// putIfAbsent keeps the first reply for each key, so a device heard on several
			// interfaces, or answering both requests, is stored once, with the interface of
			// whichever thread got there first.
			found.putIfAbsent(buildDeviceKey(info), info);
		}
	}

	/**
	 * Returns null for anything that is not a JSON object or does not look like a target device.
	 * Each field is looked up under several key names, and the first non-blank one wins.
	 */
	private DeviceInfo parseResponse(DatagramPacket packet, InterfaceTarget target) {
		String payload = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8).trim();
		if (payload.isEmpty() || payload.charAt(0) != '{') {
			return null;
		}

		Map<String, String> json = parseFlatJsonObject(payload);
		if (json.isEmpty()) {
			return null;
		}

		String responseType = firstNonBlank(json.get("type"), json.get("messageType"), json.get("kind"));
		String deviceType = firstNonBlank(json.get("deviceType"), json.get("product"), json.get("model"));
		String title = firstNonBlank(json.get("title"), json.get("name"), json.get("deviceName"));
		// A reply counts when its type matches RESPONSE_TYPE ignoring case, or when its device
		// type or title contains a keyword; a reply with only the title Smartcube 2 is accepted
		// because its normalized form contains smartcube.
		boolean looksRelevant = RESPONSE_TYPE.equalsIgnoreCase(responseType)
				|| containsKeyword(deviceType)
				|| containsKeyword(title);
		if (!looksRelevant) {
			return null;
		}

		// An IP given in the reply takes priority over the packet's source address.
		String ip = firstNonBlank(json.get("ip"), packet.getAddress().getHostAddress());
		String hostName = firstNonBlank(json.get("hostname"), json.get("hostName"));
		String serialNumber = firstNonBlank(json.get("serialNumber"), json.get("serial"));
		String firmwareVersion = firstNonBlank(json.get("firmwareVersion"), json.get("firmware"), json.get("version"));
		String resolvedDeviceType = firstNonBlank(deviceType, "Velobox");
		String resolvedTitle = firstNonBlank(title, resolvedDeviceType, hostName, ip);
		String webUrl = normalizeWebUrl(firstNonBlank(json.get("webUrl"), json.get("url")), ip);

		return new DeviceInfo(
				ip,
				resolvedTitle,
				hostName,
				serialNumber,
				webUrl,
				firmwareVersion,
				resolvedDeviceType,
				target.ifName,
				target.ifDisplayName,
				target.ifType);
	}

	/**
	 * Builds one target for each IPv4 address that has a broadcast address, on interfaces that are
	 * up, not loopback and not virtual. An interface with two such addresses yields two targets,
	 * and so two threads.
	 */
	private List<InterfaceTarget> getTargets() throws SocketException {
		List<InterfaceTarget> targets = new ArrayList<>();
		Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
		while (nets.hasMoreElements()) {
			NetworkInterface ni = nets.nextElement();
			if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
				continue;
			}

			String ifName = ni.getName();
			String ifDisplayName = Objects.toString(ni.getDisplayName(), ifName);
			String ifType = detectInterfaceType(ni);

			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (!(ia.getAddress() instanceof Inet4Address addr)) {
					continue;
				}
				if (addr.isLoopbackAddress() || (addr.isLinkLocalAddress() && ia.getBroadcast() == null)) {
					continue;
				}
				// Addresses without a broadcast address are dropped here, because the request is
				// always sent to a broadcast address.
				if (!(ia.getBroadcast() instanceof Inet4Address broadcast)) {
					continue;
				}
				System.out.println(ia);
				targets.add(new InterfaceTarget(addr, broadcast, ifName, ifDisplayName, ifType));
			}
		}
		return targets;
	}

	/**
	 * The wireless hints are checked first, so a display name like Wireless LAN adapter returns
	 * WLAN even though it contains lan. A name starting with en, such as en0, returns LAN, and
	 * anything else returns OTHER.
	 */
	public static String detectInterfaceType(NetworkInterface ni) {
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

	private boolean containsKeyword(String value) {
		String lower = normalize(value);
		if (lower.isEmpty()) {
			return false;
		}
		for (String keyword : KEYWORDS) {
			if (lower.contains(keyword)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the serial number, then the host name, then the IP, each lower-cased; the prefixes keep
	 * a serial and an IP with the same text from colliding.
	 */
	private String buildDeviceKey(DeviceInfo info) {
		String serial = normalize(info.getSerialNumber());
		if (!serial.isEmpty()) {
			return "serial:" + serial;
		}
		String host = normalize(info.getHostName());
		if (!host.isEmpty()) {
			return "host:" + host;
		}
		return "ip:" + normalize(info.getIp());
	}

	private String normalizeWebUrl(String candidate, String ip) {
		String value = trimToNull(candidate);
		if (value != null) {
			if (value.startsWith("http://") || value.startsWith("https://")) {
				return value;
			}
			return "http://" + value;
		}
		return ip != null && !ip.isBlank() ? "http://" + ip + "/" : null;
	}

	/**
	 * Reads one level of a JSON object into key/text pairs. Strings are unescaped; nested arrays
	 * and objects are kept as raw text; numbers, booleans and null are kept as literal text, so a
	 * JSON null becomes the text null. A later duplicate key overwrites an earlier one. At the
	 * first unexpected character, parsing stops and the pairs read so far are returned.
	 */
	private Map<String, String> parseFlatJsonObject(String json) {
		Map<String, String> values = new LinkedHashMap<>();
		int index = skipWhitespace(json, 0);
		if (index >= json.length() || json.charAt(index) != '{') {
			return values;
		}
		index++;

		while (index < json.length()) {
			index = skipWhitespace(json, index);
			if (index >= json.length() || json.charAt(index) == '}') {
				break;
			}
			if (json.charAt(index) != '"') {
				break;
			}

			ParsedToken key = readQuotedToken(json, index);
			index = skipWhitespace(json, key.nextIndex);
			if (index >= json.length() || json.charAt(index) != ':') {
				break;
			}
			index = skipWhitespace(json, index + 1);

			ParsedToken value = readJsonValue(json, index);
			values.put(key.value, value.value);

			index = skipWhitespace(json, value.nextIndex);
			if (index < json.length() && json.charAt(index) == ',') {
				index++;
				continue;
			}
			if (index < json.length() && json.charAt(index) == '}') {
				break;
			}
		}
		return values;
	}

	/**
	 * Returns the token and the index just past it. A bare value runs up to the next comma or
	 * closing brace and is then trimmed.
	 */
	private ParsedToken readJsonValue(String json, int index) {
		if (index >= json.length()) {
			return new ParsedToken("", index);
		}
		char first = json.charAt(index);
		if (first == '"') {
			return readQuotedToken(json, index);
		}
		if (first == '[') {
			return readBalancedToken(json, index, '[', ']');
		}
		if (first == '{') {
			return readBalancedToken(json, index, '{', '}');
		}

		int end = index;
		while (end < json.length()) {
			char c = json.charAt(end);
			if (c == ',' || c == '}') {
				break;
			}
			end++;
		}
		return new ParsedToken(json.substring(index, end).trim(), end);
	}

	/**
	 * Counts nesting depth from the opening bracket and ignores brackets inside strings; an
	 * unclosed value takes the rest of the text.
	 */
	private ParsedToken readBalancedToken(String json, int index, char open, char close) {
		int depth = 0;
		boolean inString = false;
		for (int i = index; i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '"' && !isEscaped(json, i)) {
				inString = !inString;
			}
			if (inString) {
				continue;
			}
			if (c == open) {
				depth++;
			} else if (c == close) {
				depth--;
				if (depth == 0) {
					return new ParsedToken(json.substring(index, i + 1), i + 1);
				}
			}
		}
		return new ParsedToken(json.substring(index), json.length());
	}

	private ParsedToken readQuotedToken(String json, int start) {
		StringBuilder value = new StringBuilder();
		for (int i = start + 1; i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '"' && !isEscaped(json, i)) {
				return new ParsedToken(value.toString(), i + 1);
			}
			if (c == '\\' && i + 1 < json.length()) {
				i++;
				char next = json.charAt(i);
				switch (next) {
					case '"', '\\', '/' -> value.append(next);
					case 'b' -> value.append('\b');
					case 'f' -> value.append('\f');
					case 'n' -> value.append('\n');
					case 'r' -> value.append('\r');
					case 't' -> value.append('\t');
					case 'u' -> {
						if (i + 4 < json.length()) {
							String hex = json.substring(i + 1, i + 5);
							value.append((char) Integer.parseInt(hex, 16));
							i += 4;
						}
					}
					default -> value.append(next);
				}
			} else {
				value.append(c);
			}
		}
		return new ParsedToken(value.toString(), json.length());
	}

	/**
	 * A quote is escaped only after an odd run of backslashes; after two backslashes, the quote
	 * still closes the string.
	 */
	private boolean isEscaped(String text, int index) {
		int backslashes = 0;
		for (int i = index - 1; i >= 0 && text.charAt(i) == '\\'; i--) {
			backslashes++;
		}
		return backslashes % 2 == 1;
	}

	private int skipWhitespace(String text, int index) {
		while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
			index++;
		}
		return index;
	}

	/**
	 * Backslashes are doubled first, so the backslashes then added before quotes are not doubled
	 * again.
	 */
	private String escapeJson(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private String firstNonBlank(String... values) {
		for (String value : values) {
			String trimmed = trimToNull(value);
			if (trimmed != null) {
				return trimmed;
			}
		}
		return null;
	}

	private String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * Null and blank values become the empty string, so callers can compare and call isEmpty
	 * without null checks.
	 */
	private String normalize(String value) {
		String trimmed = trimToNull(value);
		return trimmed == null ? "" : trimmed.toLowerCase(Locale.ROOT);
	}

	private static class ParsedToken {
		final String value;
		final int nextIndex;

		ParsedToken(String value, int nextIndex) {
			this.value = value;
			this.nextIndex = nextIndex;
		}
	}

	/**
	 * One local IPv4 address and its broadcast address, plus the interface data that is copied
	 * into every DeviceInfo found through it.
	 */
	private static class InterfaceTarget {
		final InetAddress localAddress;
		final InetAddress broadcastAddress;
		final String ifName;
		final String ifDisplayName;
		final String ifType;

		InterfaceTarget(InetAddress localAddress, InetAddress broadcastAddress,
						String ifName, String ifDisplayName, String ifType) {
			this.localAddress = localAddress;
			this.broadcastAddress = broadcastAddress;
			this.ifName = ifName;
			this.ifDisplayName = ifDisplayName;
			this.ifType = ifType;
		}
	}
}
