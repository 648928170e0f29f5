/*
 * Runs queries end to end. The service multicasts a Probe, which the Peer reads off mc while
 * keeping its sender's port. The Peer then answers with ProbeMatches sent by unicast to that port,
 * relating to the probe's MessageID. The tests wait for get-service broadcasts, take results with
 * getQueryResult, and wait for the broadcast that ends the query. The long waits follow the
 * service's timing for resolving matches and ending queries, so these tests take many seconds.
 */
package inc.mtk.wifip2p;

import static inc.mtk.wifip2p.Peer.GROUP;
import static inc.mtk.wifip2p.Peer.envelope;
import static inc.mtk.wifip2p.Peer.field;
import static inc.mtk.wifip2p.Peer.match;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.net.InetSocketAddress;

import org.junit.Test;

/** Queries: matches with XAddrs at once, the others resolved after the probe window. */
public class QueryTest extends DeviceBase {

	/**
	 * Counts every broadcast of this action sent so far in the test, from its start.
	 */
	private int countOf(String action) {
		int n = 0;
		for (Intent i : broadcasts())
			n += action.equals(i.getAction()) ? 1 : 0;
		return n;
	}

	@Test
	public void queryReportsEachMatchWithXAddrs() throws Exception {
		int usr = join();
		srv.query(info("d:Printer", "http://example.org/lab", null, null), usr);
		String probe = peer.receive(peer.mc, "Probe", 3000);
		assertEquals("d:Printer", field(probe, "Types").trim());
		assertEquals("http://example.org/lab", field(probe, "Scopes").trim());
		// Replies must go to the port the probe came from, not to the group.
		InetSocketAddress device = peer.from;

		// This reply relates to an ID the probe never used. Its XAddr must appear in no result,
		// and only two get-service broadcasts are expected.
		peer.send(envelope("ProbeMatches", "urn:uuid:00000000-0000-4000-8000-000000000101",
				"urn:uuid:00000000-0000-4000-8000-0000000001ff",
				"<d:ProbeMatches>" + match("ProbeMatch", "urn:uuid:" + ENDP, "d:Printer", null,
						"http://192.168.49.9/stale") + "</d:ProbeMatches>"), device);
		// Two matches in one message, both with XAddrs, so each is reported at once without a
		// Resolve. The second match has no Scopes.
		peer.send(envelope("ProbeMatches", "urn:uuid:00000000-0000-4000-8000-000000000102",
				field(probe, "MessageID"), "<d:ProbeMatches>"
				+ match("ProbeMatch", "urn:uuid:" + ENDP, "d:Printer", "http://example.org/lab/a",
						"http://192.168.49.2/a")
				+ match("ProbeMatch", "urn:uuid:" + ENDP2, "d:Printer", null, "http://192.168.49.2/b")
				+ "</d:ProbeMatches>"), device);

		Intent got = awaitBroadcast(Wsdsrv.ACTION_GET_SERVICE, 0, 3000);
		// The extra carries the ID of the user whose query matched.
		assertEquals(usr, got.getIntExtra(Wsdsrv.EXTDATA_GET_SERVICE, 0));
		Thread.sleep(300);
		assertEquals(2, countOf(Wsdsrv.ACTION_GET_SERVICE));
		// Results come out in arrival order, one per call, and null once drained. They are also
		// expected in syncServices.
		QueryInfo first = srv.getQueryResult(usr);
		assertEquals("http://192.168.49.2/a", first.getmXaddr());
		assertEquals("d:Printer", first.getmType());
		assertEquals("http://example.org/lab/a", first.getmSScope());
		assertEquals("http://192.168.49.2/b", srv.getQueryResult(usr).getmXaddr());
		assertNull(srv.getQueryResult(usr));
		assertEquals(2, srv.syncServices().length);

		// The query-over broadcast must not come during the first 15 s of waiting but must come
		// within the next 8 s, which brackets when the query ends.
		assertNull(awaitBroadcast(Wsdsrv.ACTION_QUERY_OVER, 0, 15000));
		Intent over = awaitBroadcast(Wsdsrv.ACTION_QUERY_OVER, 0, 8000);
		assertEquals(usr, over.getIntExtra(Wsdsrv.EXTDATA_QUERY_OVER, 0));
	}

	@Test
	public void matchWithoutXAddrsIsResolved() throws Exception {
		int usr = join();
		// The printer is published first so that the last step can show the device still answers
		// probes after a Resolve.
		srv.publish(info("d:Printer", "http://example.org/lab", "http://192.168.49.1:8080/print", ENDP), usr);
		srv.query(info("d:Scanner", null, null, null), usr);
		String probe = peer.receive(peer.mc, "Probe", 3000);
		InetSocketAddress device = peer.from;
		// This match has no XAddrs, so the service is expected to send a Resolve for ENDP2 by
		// unicast to this peer's uc within 25 s.
		peer.send(envelope("ProbeMatches", "urn:uuid:00000000-0000-4000-8000-000000000111",
				field(probe, "MessageID"), "<d:ProbeMatches>"
				+ match("ProbeMatch", "urn:uuid:" + ENDP2, "d:Scanner", null, null) + "</d:ProbeMatches>"), device);

		String resolve = peer.receive(peer.uc, "Resolve", 25000);
		assertEquals("urn:uuid:" + ENDP2, field(resolve, "Address"));
		// peer.from now holds the Resolve's sender. The XAddr from this ResolveMatch is what the
		// query result must carry.
		peer.send(envelope("ResolveMatches", "urn:uuid:00000000-0000-4000-8000-000000000112",
				field(resolve, "MessageID"), "<d:ResolveMatches>"
				+ match("ResolveMatch", "urn:uuid:" + ENDP2, "d:Scanner", null, "http://192.168.49.2/scan")
				+ "</d:ResolveMatches>"), peer.from);

		assertNotNull(awaitBroadcast(Wsdsrv.ACTION_GET_SERVICE, 0, 3000));
		assertEquals("http://192.168.49.2/scan", srv.getQueryResult(usr).getmXaddr());
		assertNotNull(awaitBroadcast(Wsdsrv.ACTION_QUERY_OVER, 0, 12000));

		peer.send(Peer.probe("urn:uuid:00000000-0000-4000-8000-000000000113", "d:Printer", null), GROUP);
		assertNotNull(peer.receive(peer.uc, "ProbeMatches", 1500));
	}

	@Test
	public void eachUserQueriesFromItsOwnPort() throws Exception {
		int first = join();
		int second = join();
		srv.query(info("d:Printer", null, null, null), first);
		String probe = peer.receive(peer.mc, "Probe", 3000);
		InetSocketAddress device = peer.from;
		// The second user's query starts only after three times WsdFsm.PM_TIMEOUT, taken by sleep
		// as milliseconds.
		Thread.sleep(3 * WsdFsm.PM_TIMEOUT);
		srv.query(info("d:Scanner", null, null, null), second);
		assertNotNull(peer.receive(peer.mc, "Probe", 3000));
		// A different source port shows that each user's probe goes out from its own socket.
		assertNotEquals(device.getPort(), peer.from.getPort());

		// Sent to the first user's port after the second query began, and still expected to reach
		// the first user alone.
		peer.send(envelope("ProbeMatches", "urn:uuid:00000000-0000-4000-8000-000000000121",
				field(probe, "MessageID"), "<d:ProbeMatches>"
				+ match("ProbeMatch", "urn:uuid:" + ENDP, "d:Printer", null, "http://192.168.49.2/a")
				+ "</d:ProbeMatches>"), device);
		Intent got = awaitBroadcast(Wsdsrv.ACTION_GET_SERVICE, 0, 3000);
		assertEquals(first, got.getIntExtra(Wsdsrv.EXTDATA_GET_SERVICE, 0));
		assertEquals("http://192.168.49.2/a", srv.getQueryResult(first).getmXaddr());
	}
}
