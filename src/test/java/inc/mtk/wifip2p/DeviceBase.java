/*
 * Shared fixture for the device tests. Before each test it creates Wsdsrv through Robolectric's
 * service controller, binds it through onBind, wraps the binder as IWsdsrv and opens a Peer. After
 * each test every user recorded by join leaves and the Peer's sockets close, which frees the
 * multicast port for the next test's Peer. broadcasts and awaitBroadcast read the intents the
 * service has sent, as recorded by Robolectric's shadow application.
 */
package inc.mtk.wifip2p;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Binds Wsdsrv as a client app does, with a Peer on the test network; joined users leave after. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceBase {
	static final String ENDP = "0a1b2c3d-0000-4000-8000-00000000000a";
	static final String ENDP2 = "0a1b2c3d-0000-4000-8000-00000000000b";

	ServiceController<Wsdsrv> controller;
	IWsdsrv srv;
	Peer peer;
	/**
	 * Only IDs obtained through join are recorded; a user joined by calling srv.usrJoin directly
	 * is not left afterwards.
	 */
	private List<Integer> joined = new ArrayList<Integer>();

	@Before
	public void bindService() throws Exception {
		controller = Robolectric.buildService(Wsdsrv.class).create();
		srv = IWsdsrv.Stub.asInterface(controller.get().onBind(new Intent()));
		peer = new Peer();
	}

	@After
	public void leave() throws Exception {
		for (int id : joined)
			srv.usrLeave(id);
		// Closing releases the peer's bind on port 3702, which the next test's Peer binds again.
		peer.close();
	}

	int join() throws Exception {
		int id = srv.usrJoin();
		joined.add(id);
		return id;
	}

	static QueryInfo info(String types, String scopes, String xaddr, String endp) {
		QueryInfo qi = new QueryInfo();
		qi.setmType(types);
		qi.setmSScope(scopes);
		qi.setmXaddr(xaddr);
		qi.setmEndp(endp);
		return qi;
	}

	static List<Intent> broadcasts() {
		// Copied so that callers scan a fixed snapshot even while the service adds broadcasts from
		// its own threads.
		return new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
	}

	/** The first broadcast of this action at or after index from, or null after ms. */
	static Intent awaitBroadcast(String action, int from, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The do-while checks at least once even when ms is 0, then polls every 50 ms. With from
		// 2, the first two broadcasts are skipped even if they match.
		do {
			List<Intent> all = broadcasts();
			for (int i = from; i < all.size(); i++) {
				if (action.equals(all.get(i).getAction()))
					return all.get(i);
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
