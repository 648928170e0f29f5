package inc.mtk.wifip2p;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WsdsrvTest extends DeviceBase {

	@Test
	public void usersJoinAndLeave() throws Exception {
		assertEquals(1, join());
		assertEquals(2, join());
		assertEquals(0, srv.usrLeave(1));
		assertEquals(-1, srv.usrLeave(1));
		assertEquals(1, join());
	}
}
