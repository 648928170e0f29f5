/*
 * Plays another device on the network for the tests. send writes a string as one UTF-8 datagram
 * from the unicast socket. receive waits on either socket for a datagram with a given Action and
 * records its sender in from, so a reply can go back to that port. field and attr read received
 * XML with regular expressions rather than a parser, and envelope, match and probe build the SOAP
 * 1.2 messages the tests send.
 */
package inc.mtk.wifip2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain UDP peer on the test network, standing in for another device: a unicast socket that sends
 * and takes replies, and a multicast socket joined to the WS-Discovery group.
 */
class Peer {
	static final String WSD = "http://schemas.xmlsoap.org/ws/2005/04/discovery/";
	/**
	 * The WS-Discovery multicast group and port; sending here reaches every listener joined to the
	 * group.
	 */
	static final InetSocketAddress GROUP = new InetSocketAddress("239.255.255.250", 3702);

	/**
	 * Bound to an ephemeral port; unicast replies to what this peer sends, such as ProbeMatches or
	 * Resolve, arrive here.
	 */
	final DatagramSocket uc;
	final MulticastSocket mc;
	/** Sender of the last datagram received. */
	InetSocketAddress from;

	Peer() throws IOException {
		uc = new DatagramSocket();
		// Created unbound so address reuse can be set before bind, since setting it after bind has
		// no defined effect. Reuse lets this socket share port 3702 with other sockets on the
		// host.
		mc = new MulticastSocket(null);
		mc.setReuseAddress(true);
		mc.bind(new InetSocketAddress(3702));
		mc.joinGroup(InetAddress.getByName("239.255.255.250"));
	}

	void close() {
		uc.close();
		mc.close();
	}

	void send(String xml, InetSocketAddress to) throws IOException {
		byte[] b = xml.getBytes(StandardCharsets.UTF_8);
		uc.send(new DatagramPacket(b, b.length, to));
	}

	/** The next datagram on sock whose Action ends with action, or null after ms. */
	String receive(DatagramSocket sock, String action, long ms) throws IOException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// 65535 bytes is the largest UDP payload, so no datagram is cut short.
			byte[] buf = new byte[65535];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			// Uses the time left as the timeout, never below 1 ms, because a timeout of 0 would
			// block forever.
			sock.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			try {
				sock.receive(p);
			} catch (SocketTimeoutException e) {
				return null;
			}
			String xml = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			// Compared exactly against WSD plus action, so "Probe" does not accept a
			// "ProbeMatches". Datagrams that differ, including this peer's own sends echoed on mc,
			// are skipped and the wait continues until the deadline.
			if (WSD.concat(action).equals(field(xml, "Action"))) {
				// from is updated only on a match; after a null return it still holds the previous
				// sender.
				from = (InetSocketAddress) p.getSocketAddress();
				return xml;
			}
		}
		return null;
	}

	/** Text of the first element with this local name, or null. */
	static String field(String xml, String name) {
		// For "Types", "<d:Types x=\"1\">d:Printer<" gives "d:Printer". The name must be followed
		// by whitespace or >, so "Probe" does not match "<d:ProbeMatches>". The text stops at the
		// first "<", so an element with children gives only the text before its first child. The
		// name is put into the pattern unquoted.
		Matcher m = Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>([^<]*)<").matcher(xml);
		return m.find() ? m.group(3) : null;
	}

	/** Value of the first attribute with this name, or null. */
	static String attr(String xml, String name) {
		// The leading whitespace stops a longer attribute name that merely ends with this one from
		// matching.
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static String envelope(String action, String msgId, String relatesTo, String body) {
		// RelatesTo is written only for replies; a Probe or Hello passes null for it.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
				+ " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"><s:Header>"
				+ "<a:Action>" + WSD + action + "</a:Action><a:MessageID>" + msgId + "</a:MessageID>"
				+ (relatesTo == null ? "" : "<a:RelatesTo>" + relatesTo + "</a:RelatesTo>")
				+ "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
				+ "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	/** A ProbeMatch, ResolveMatch or Hello body part; a null part is left out. */
	static String match(String tag, String endp, String types, String scopes, String xaddrs) {
		// MetadataVersion is always 1 in what this builds.
		return "<d:" + tag + "><a:EndpointReference><a:Address>" + endp + "</a:Address></a:EndpointReference>"
				+ (types == null ? "" : "<d:Types>" + types + "</d:Types>")
				+ (scopes == null ? "" : "<d:Scopes>" + scopes + "</d:Scopes>")
				+ (xaddrs == null ? "" : "<d:XAddrs>" + xaddrs + "</d:XAddrs>")
				+ "<d:MetadataVersion>1</d:MetadataVersion></d:" + tag + ">";
	}

	static String probe(String msgId, String types, String scopes) {
		// A null types or scopes leaves that element out, so the probe asks by the other one
		// alone; both null give an empty Probe.
		return envelope("Probe", msgId, null, "<d:Probe>"
				+ (types == null ? "" : "<d:Types>" + types + "</d:Types>")
				+ (scopes == null ? "" : "<d:Scopes>" + scopes + "</d:Scopes>") + "</d:Probe>");
	}
}
