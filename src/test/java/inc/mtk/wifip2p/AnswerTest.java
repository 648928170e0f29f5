/*
 * Checks that the device answers WS-Discovery probes for the services it has published. Each test
 * joins a user, publishes a printer through the bound service and waits for its Hello on the
 * multicast group. It then sends probes from the Peer to the group and expects any ProbeMatches on
 * the peer's unicast socket. A probe that must go unanswered is checked by getting no reply at
 * all, so each of those asserts waits out the full 1.5 s.
 */
package inc.mtk.wifip2p;

import static inc.mtk.wifip2p.Peer.GROUP;
import static inc.mtk.wifip2p.Peer.field;
import static inc.mtk.wifip2p.Peer.probe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Answering probes for the services published on this device. */
public class AnswerTest extends DeviceBase {
	static final String LAB = "http://example.org/lab";
	static final String PRINTERS = "http://example.org/lab/printers";

	/**
	 * Both are set by publishPrinter; the removal test needs both, because removal is keyed by the
	 * published ID and its owner.
	 */
	int usr;
	int published;

	private void publishPrinter() throws Exception {
		usr = join();
		published = srv.publish(info("d:Printer", PRINTERS, "http://192.168.49.1:8080/print", ENDP), usr);
		// Waiting for the Hello both shows the publish has taken effect before any probe is sent
		// and takes the Hello off mc.
		assertNotNull(peer.receive(peer.mc, "Hello", 3000));
	}

	private String ask(String msgId, String types, String scopes) throws Exception {
		peer.send(probe(msgId, types, scopes), GROUP);
		// The answer comes back by unicast to the socket the probe was sent from, uc, not to the
		// group.
		return peer.receive(peer.uc, "ProbeMatches", 1500);
	}

	@Test
	public void answersProbesItsServicesCover() throws Exception {
		publishPrinter();
		String pm = ask("urn:uuid:00000000-0000-4000-8000-000000000001", "d:Printer", LAB);
		assertNotNull(pm);
		assertEquals("urn:uuid:00000000-0000-4000-8000-000000000001", field(pm, "RelatesTo"));
		assertEquals("urn:uuid:" + ENDP, field(pm, "Address"));
		assertEquals("d:Printer", field(pm, "Types").trim());
		assertEquals(PRINTERS, field(pm, "Scopes").trim());
		assertEquals("http://192.168.49.1:8080/print", field(pm, "XAddrs"));

		// The scanner is not published yet. The printer's scope extends LAB, so a probe for LAB
		// matches, but one for a longer scope under PRINTERS does not.
		assertNull(ask("urn:uuid:00000000-0000-4000-8000-000000000002", "d:Scanner", null));
		assertNull(ask("urn:uuid:00000000-0000-4000-8000-000000000003", "d:Printer", PRINTERS + "/colour"));

		// The scanner has no scopes. It matches a probe without scopes but not one that asks for
		// LAB.
		srv.publish(info("d:Scanner", null, "http://192.168.49.1:8080/scan", ENDP2), usr);
		pm = ask("urn:uuid:00000000-0000-4000-8000-000000000004", "d:Scanner", null);
		assertEquals("urn:uuid:" + ENDP2, field(pm, "Address"));
		assertNull(ask("urn:uuid:00000000-0000-4000-8000-000000000005", "d:Scanner", LAB));
	}

	@Test
	public void removedServiceNoLongerAnswers() throws Exception {
		publishPrinter();
		assertNotNull(ask("urn:uuid:00000000-0000-4000-8000-000000000011", "d:Printer", null));
		// The test expects -1 for a user that does not own the service and for an unknown
		// published ID; only the owning pair removes it and returns 0.
		assertEquals(-1, srv.removeservice(published, usr + 1));
		assertEquals(-1, srv.removeservice(published + 1, usr));
		assertEquals(0, srv.removeservice(published, usr));
		assertNull(ask("urn:uuid:00000000-0000-4000-8000-000000000012", "d:Printer", null));
	}

	@Test
	public void dropsDatagramsThatAreNoEnvelope() throws Exception {
		publishPrinter();
		// Each of these bad datagrams must be dropped without stopping the listener. They are
		// non-XML text, XML that is no envelope, a probe cut in half, and two raw datagrams.
		peer.send("not xml at all", GROUP);
		peer.send("<a><b/></a>", GROUP);
		String probe = probe("urn:uuid:00000000-0000-4000-8000-000000000021", "d:Printer", null);
		peer.send(probe.substring(0, probe.length() / 2), GROUP);
		byte[] zeros = new byte[64];
		// Sent directly on uc so the bytes go out unchanged instead of passing through the string
		// encoding that send applies.
		peer.uc.send(new java.net.DatagramPacket(zeros, zeros.length, GROUP));
		peer.send(new String(new byte[] {(byte) 0xff, 0x3c}, StandardCharsets.ISO_8859_1), GROUP);
		// Gives the service time to take in the junk first, so a listener broken by it would miss
		// the probe that follows.
		Thread.sleep(300);
		assertNotNull(ask("urn:uuid:00000000-0000-4000-8000-000000000022", "d:Printer", null));
	}

	@Test
	public void probeDroppedInAWindowLeavesNoMessageBehind() throws Exception {
		publishPrinter();
		// The second probe follows 100 ms later. The test expects only the first to be answered,
		// with its own RelatesTo, and no reply on behalf of the second.
		peer.send(probe("urn:uuid:00000000-0000-4000-8000-000000000031", "d:Printer", null), GROUP);
		Thread.sleep(100);
		peer.send(probe("urn:uuid:00000000-0000-4000-8000-000000000032", "d:Printer", null), GROUP);
		String pm = peer.receive(peer.uc, "ProbeMatches", 1500);
		assertEquals("urn:uuid:00000000-0000-4000-8000-000000000031", field(pm, "RelatesTo"));
		Thread.sleep(500);
		// After the pause a new probe is answered with its own ID. This shows the dropped probe
		// left no pending reply that could show up in its place.
		pm = ask("urn:uuid:00000000-0000-4000-8000-000000000033", "d:Printer", null);
		assertEquals("urn:uuid:00000000-0000-4000-8000-000000000033", field(pm, "RelatesTo"));
	}
}
