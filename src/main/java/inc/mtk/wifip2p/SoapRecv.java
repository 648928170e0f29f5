/*
 * Receiver thread stub: turnOnSoapRx always returns true and turnOffSoapRx does nothing.
 */
package inc.mtk.wifip2p;

public class SoapRecv extends Thread {
	public boolean turnOnSoapRx() {
		return true;
	}
	
	public void turnOffSoapRx() {
	}
}
