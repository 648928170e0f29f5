/*
 * Checks Wsdsrv's plain surface without sending anything on the network. It covers the answers
 * from the Android lifecycle methods, the fixed results of the simple calls, how user IDs are
 * handed out, and QueryInfo's trip through a Parcel.
 */
package inc.mtk.wifip2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;

public class WsdsrvTest extends DeviceBase {

	@Test
	public void bindsLikeAnAndroidService() throws Exception {
		Wsdsrv service = controller.get();
		assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
		// The binder's descriptor is the AIDL interface's full name, which asInterface checks on
		// the client side.
		assertEquals("inc.mtk.wifip2p.IWsdsrv", service.onBind(new Intent()).getInterfaceDescriptor());
		assertTrue(service.onUnbind(new Intent()));
	}

	@Test
	public void keepsItsFixedAnswers() throws Exception {
		srv.turnOn();
		srv.turnOff();
		assertEquals(0, srv.getStatus(1));
		assertNull(srv.errDesc());
	}

	@Test
	public void usersJoinAndLeave() throws Exception {
		// IDs start at 1, and the lowest free one is reused: after 1 leaves, the next join gets 1
		// again while 2 is still held. Leaving twice gives -1.
		assertEquals(1, join());
		assertEquals(2, join());
		assertEquals(0, srv.usrLeave(1));
		assertEquals(-1, srv.usrLeave(1));
		assertEquals(1, join());
	}

	@Test
	public void queryInfoCrossesTheBinder() {
		QueryInfo qi = info("d:Printer d:Scanner", null, "http://192.168.49.2/print", ENDP);
		qi.setmFrienidlyName("lab printer");
		Parcel p = Parcel.obtain();
		qi.writeToParcel(p, 0);
		// Rewinds to the start, or createFromParcel would read from the end of what was written.
		p.setDataPosition(0);
		QueryInfo back = QueryInfo.CREATOR.createFromParcel(p);
		assertEquals("lab printer", back.getmFrienidlyName());
		// A null scope is expected to come back null, not as an empty string.
		assertNull(back.getmSScope());
		assertEquals("d:Printer d:Scanner", back.getmType());
		assertEquals("http://192.168.49.2/print", back.getmXaddr());
		assertEquals(ENDP, back.getmEndp());
	}
}
