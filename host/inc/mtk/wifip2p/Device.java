/*
 * Stands in for Android and a client app on one device: Robolectric hosts Wsdsrv, created and
 * bound through its service controller as Android does, and each line read from standard input is
 * one IWsdsrv call. Started by host/device.
 */
package inc.mtk.wifip2p;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs as a JUnit test so that RobolectricTestRunner builds the Android environment around Wsdsrv;
 * main exists only to start that run from a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

	public static void main(String[] args) {
		// The exit status is 0 only when run finished without failing. A checked exception such as
		// a RemoteException from a call, or an IOException from reading input, fails the test and
		// gives 1.
		System.exit(JUnitCore.runClasses(Device.class).wasSuccessful() ? 0 : 1);
	}

	/** A typed list: commas stand for the spaces QueryInfo uses, and "-" for none. */
	private static String list(String typed) {
		// One whitespace-free word can carry a whole list this way. For example, "d:Printer,d:Fax"
		// becomes "d:Printer d:Fax", and "-" leaves that QueryInfo field null.
		return typed.equals("-") ? null : typed.replace(',', ' ');
	}

	/**
	 * A null result, such as getQueryResult with nothing left for the user, prints as the word
	 * null rather than throwing.
	 */
	private static String show(QueryInfo qi) {
		return qi == null ? "null" : "types=" + qi.getmType() + " scopes=" + qi.getmSScope()
				+ " xaddr=" + qi.getmXaddr() + " endp=" + qi.getmEndp();
	}

	@Test
	public void run() throws Exception {
		// Sends the service's android.util.Log output to standard output, so its logs appear
		// between the call results.
		ShadowLog.stream = System.out;
		// The service is only created here, not started; binding below goes through onBind, as a
		// client's bindService would.
		Wsdsrv service = Robolectric.buildService(Wsdsrv.class).create().get();
		// asInterface wraps the returned binder, so every command below goes through the IWsdsrv
		// interface rather than calling the Wsdsrv object directly.
		IWsdsrv srv = IWsdsrv.Stub.asInterface(service.onBind(new Intent()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("ready: join | leave ID | publish ID TYPES SCOPES XADDR ENDPOINT | remove PUBLISHED ID"
				+ " | query ID TYPES SCOPES | result ID | sync");
		// Counts the broadcasts already printed. It lives outside the loop, so each broadcast is
		// printed exactly once across all input lines.
		int seen = 0;
		for (String line; (line = in.readLine()) != null;) {
			// An empty or blank line splits to a single empty word, which the "" case ignores. A
			// missing argument throws ArrayIndexOutOfBoundsException and a bad number throws
			// NumberFormatException; both are caught below as a bad line.
			String[] w = line.trim().split("\\s+");
			String out = null;
			try {
				switch (w[0]) {
				case "join": out = "" + srv.usrJoin(); break;
				case "leave": out = "" + srv.usrLeave(Integer.parseInt(w[1])); break;
				case "publish":
					QueryInfo qi = new QueryInfo();
					qi.setmType(list(w[2]));
					qi.setmSScope(list(w[3]));
					qi.setmXaddr(list(w[4]));
					qi.setmEndp(list(w[5]));
					// The line gives the user ID first, but publish takes the QueryInfo first and
					// the user second.
					out = "" + srv.publish(qi, Integer.parseInt(w[1]));
					break;
				// The first argument is the ID that publish returned; the second is the user who
				// published it.
				case "remove": out = "" + srv.removeservice(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
				case "query":
					QueryInfo q = new QueryInfo();
					q.setmType(list(w[2]));
					q.setmSScope(list(w[3]));
					// query returns nothing itself. Its matches arrive later as broadcasts and are
					// read with the result command.
					srv.query(q, Integer.parseInt(w[1]));
					out = "sent";
					break;
				case "result": out = show(srv.getQueryResult(Integer.parseInt(w[1]))); break;
				case "sync":
					out = "";
					// Each service goes on its own indented line; an empty array prints "= "
					// followed by nothing.
					for (QueryInfo r : srv.syncServices())
						out += "\n  " + show(r);
					break;
				case "": break;
				default: out = "unknown call";
				}
			} catch (RuntimeException e) {
				// Only runtime failures of one line are reported here, so the session carries on
				// with the next line.
				out = "bad line: " + e;
			}
			if (out != null)
				System.out.println("= " + out);
			// Broadcasts are checked after every line, including blank ones. Any that the service
			// sent since the previous line, even on its own threads, show up after the next input;
			// a blank line is enough to flush them.
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			for (; seen < sent.size(); seen++)
				System.out.println("broadcast " + sent.get(seen).getAction() + " " + sent.get(seen).getExtras());
		}
	}
}
