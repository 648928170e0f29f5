package inc.mtk.wifip2p;

import static inc.mtk.wifip2p.Peer.GROUP;
import static inc.mtk.wifip2p.Peer.envelope;
import static inc.mtk.wifip2p.Peer.field;
import static inc.mtk.wifip2p.Peer.match;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.InetSocketAddress;

import org.junit.Test;

/** Queries: matches with XAddrs at once, the others resolved after the probe window. */
public class QueryTest extends DeviceBase {

	@Test
	public void matchWithoutXAddrsIsResolved() throws Exception {
		int usr = join();
		srv.publish(info("d:Printer", "http://example.org/lab", "http://192.168.49.1:8080/print", ENDP), usr);
		srv.query(info("d:Scanner", null, null, null), usr);
		String probe = peer.receive(peer.mc, "Probe", 3000);
		InetSocketAddress device = peer.from;
		peer.send(envelope("ProbeMatches", "urn:uuid:00000000-0000-4000-8000-000000000111",
				field(probe, "MessageID"), "<d:ProbeMatches>"
				+ match("ProbeMatch", "urn:uuid:" + ENDP2, "d:Scanner", null, null) + "</d:ProbeMatches>"), device);

		String resolve = peer.receive(peer.uc, "Resolve", 25000);
		assertEquals("urn:uuid:" + ENDP2, field(resolve, "Address"));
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
}
