/*
 * Checks Hellos in both directions. The first test publishes through the bound service and reads
 * the resulting Hello off the multicast group, then checks what publish returns for a user that
 * never joined and for a service without XAddrs. The second test plays another device sending
 * Hellos to the group, and checks the new-service broadcasts and what syncServices reports for
 * each Hello window.
 */
package inc.mtk.wifip2p;

import static inc.mtk.wifip2p.Peer.GROUP;
import static inc.mtk.wifip2p.Peer.attr;
import static inc.mtk.wifip2p.Peer.envelope;
import static inc.mtk.wifip2p.Peer.field;
import static inc.mtk.wifip2p.Peer.match;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Hellos: the ones this device sends on publish and the ones it collects from others. */
public class HelloTest extends DeviceBase {

	@Test
	public void publishAnnouncesTheService() throws Exception {
		int usr = join();
		assertNotEquals(0, srv.publish(info("d:Printer d:Fax", "http://example.org/lab",
				"http://192.168.49.1:8080/print", ENDP), usr));
		String hello = peer.receive(peer.mc, "Hello", 3000);
		assertEquals("urn:uuid:" + ENDP, field(hello, "Address"));
		assertEquals("d:Printer d:Fax", field(hello, "Types").trim());
		assertEquals("http://example.org/lab", field(hello, "Scopes").trim());
		assertEquals("http://192.168.49.1:8080/print", field(hello, "XAddrs"));
		assertEquals("1", field(hello, "MetadataVersion"));
		// MessageNumber is an attribute rather than element text, so attr reads it; the first
		// Hello is expected to carry 1.
		assertEquals("1", attr(hello, "MessageNumber"));

		// usr + 1 has never joined, so publish is expected to return 0.
		assertEquals(0, srv.publish(info("d:Printer", null, "http://192.168.49.1/x", ENDP), usr + 1));

		// A service without XAddrs is still published, but no Hello is expected for it within 1.5
		// s; it must still answer a probe.
		assertNotEquals(0, srv.publish(info("d:Scanner", null, null, ENDP2), usr));
		assertNull(peer.receive(peer.mc, "Hello", 1500));
		peer.send(Peer.probe("urn:uuid:00000000-0000-4000-8000-000000000201", "d:Scanner", null), GROUP);
		assertEquals("urn:uuid:" + ENDP2, field(peer.receive(peer.uc, "ProbeMatches", 1500), "Address"));
	}

	private void hello(String msgId, String endp, String types, String xaddr) throws Exception {
		// The scope is derived from the type: "d:Printer".substring(2) gives "Printer". The
		// syncServices asserts below rely on that.
		peer.send(envelope("Hello", msgId, null, match("Hello", "urn:uuid:" + endp, types,
				"http://example.org/" + types.substring(2), xaddr)), GROUP);
	}

	@Test
	public void eachHelloWindowReportsItsOwnHellos() throws Exception {
		join();
		hello("urn:uuid:00000000-0000-4000-8000-000000000211", ENDP, "d:Printer", "http://192.168.49.2/p");
		Thread.sleep(200);
		// The same Hello from the same endpoint, 200 ms later and inside the same window, must not
		// add a second broadcast; the count below stays 1.
		hello("urn:uuid:00000000-0000-4000-8000-000000000212", ENDP, "d:Printer", "http://192.168.49.2/p");
		assertNotNull(awaitBroadcast(Wsdsrv.ACTION_NEW_SERVICE_IND, 0, 6000));
		// The extra wait lets any late broadcast arrive before counting, so a duplicate would be
		// caught.
		Thread.sleep(300);
		int seen = broadcasts().size();
		assertEquals(1, seen);

		hello("urn:uuid:00000000-0000-4000-8000-000000000213", ENDP2, "d:Scanner", "http://192.168.49.2/s");
		// Starting at seen skips the first broadcast, so only the scanner's own report can satisfy
		// this wait.
		assertNotNull(awaitBroadcast(Wsdsrv.ACTION_NEW_SERVICE_IND, seen, 6000));
		Thread.sleep(300);
		assertEquals(2, broadcasts().size());

		// Services are expected in the order their Hellos arrived: printer first, then scanner.
		QueryInfo[] all = srv.syncServices();
		assertEquals(2, all.length);
		assertEquals("d:Printer", all[0].getmType());
		assertEquals("http://example.org/Printer", all[0].getmSScope());
		assertEquals("http://192.168.49.2/p", all[0].getmXaddr());
		assertEquals("d:Scanner", all[1].getmType());
		assertEquals("http://example.org/Scanner", all[1].getmSScope());
		assertEquals("http://192.168.49.2/s", all[1].getmXaddr());

		// ENDP again, but with a new type and no XAddrs. The count of 3 below shows this is kept
		// as another service rather than merged into the printer entry.
		hello("urn:uuid:00000000-0000-4000-8000-000000000214", ENDP, "d:Fax", null);
		Thread.sleep(200);
		hello("urn:uuid:00000000-0000-4000-8000-000000000215", ENDP, "d:Fax", null);
		assertNotNull(awaitBroadcast(Wsdsrv.ACTION_NEW_SERVICE_IND, 2, 6000));
		Thread.sleep(300);
		assertEquals(3, srv.syncServices().length);
	}
}
