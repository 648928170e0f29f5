/*
 * Carries WS-Discovery SOAP messages over UDP for WsdFsm users. A SoapSend owns one UdpLayer,
 * which binds a multicast socket joined to WsdMsg.MULTICAST_IP and a unicast socket on the first
 * bindable port from 1025, and runs one RecvThrd per socket. Each received datagram goes to
 * mDispatch, which parses it once into a ksoap2 envelope and hands that envelope to every
 * SoapEntry opened through openPort. Each entry turns the header and body into a WsdMsg and raises
 * an event on its WsdFsm. Outbound, sendWsdMsg picks a builder by the message name, serializes the
 * envelope and sends it from the unicast socket to msg.mSockAddr. turnOnSoapTx must run before
 * openPort hands out ports, and turnOffSoapTx stops both threads before it closes the sockets.
 */
package inc.mtk.wifip2p;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.Transport;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSend {
	public static final String mNs = "http://mbj.mtk.inc/wifip2p";
	public static String TAG = "SoapSend";
	/**
	 * Source of SoapEntry ids; openPort increments it before use, so the first port gets id 1.
	 */
	private int mPortNum = 0;
	/**
	 * Incremented once for each port openPort hands out.
	 */
	private int mMsgs = 0;
	/**
	 * openPort refuses to hand out ports while this is true. turnOnSoapTx clears it before
	 * starting the UDP layer, and turnOffSoapTx sets it again.
	 */
	private boolean mStopFlag = true;
	/**
	 * Created by the constructor and shared by every SoapEntry, which calls its serialize and
	 * udpSend.
	 */
	public  UdpLayer mUdplayer = null;

	/**
	 * A copy-on-write list, so mDispatch can iterate on a receive thread while openPort adds
	 * entries on another thread; each iteration works on a snapshot taken when it starts.
	 */
	private CopyOnWriteArrayList<SoapSend.SoapEntry> mClntList = new CopyOnWriteArrayList<SoapSend.SoapEntry>();
	
	/**
	 * Callback that gets the raw bytes of one datagram together with the sender's address and
	 * port.
	 */
	public interface DataReceiver {
		public void onSoapUdp(byte[] soapudp, InetSocketAddress sockAddr);
	}
	
	/**
	 * Loops on one socket until its thread is interrupted, passing each datagram to its
	 * DataReceiver on this same thread.
	 */
	class RecvThrd extends Thread {
		private DatagramSocket mSocket;
	    private DataReceiver   mTrigger;

	    
		public RecvThrd(DatagramSocket sock, DataReceiver trigger){
			mSocket = sock;
			mTrigger = trigger;
		}

		public void run() {

			Log.i(Wsdsrv.TAG, "start RecvThrd at " + mSocket.getLocalAddress().toString() 
					+ " : "+ Integer.toString(mSocket.getLocalPort()));
			// A blocking DatagramSocket receive does not wake on Thread.interrupt, so the 1000 ms
			// socket timeout set in startUdpLayer is what lets this check run; an interrupt is
			// noticed within about one second.
			while ( ! Thread.currentThread().isInterrupted() ) {
				// A fresh buffer on each pass, so the array handed to mTrigger is not overwritten
				// by the next receive; 65535 bytes covers any UDP payload. The datagram fills the
				// first pack.getLength() bytes of the array that getData returns.
				byte[] buf = new byte[65535];
				DatagramPacket pack = new DatagramPacket(buf, buf.length);
				try {
					mSocket.receive(pack);
					InetSocketAddress sender = (InetSocketAddress) pack.getSocketAddress();
					Log.d(Wsdsrv.TAG, "recv from " + sender.getAddress().toString() + " (" + sender.getPort()+ ")");
					if(sender == null) {
						Log.e(Wsdsrv.TAG, "RecvThrd recv a bad package without sender's sockaddr");
						String dump = pack.toString();
						Log.e(Wsdsrv.TAG, "dump package:" + dump);
						continue;
					}
			
					// Runs on this receive thread. mDispatch is synchronized, so the multicast and
					// unicast threads take turns delivering.
					mTrigger.onSoapUdp(pack.getData(), sender);
					
				} catch (IOException e) {
					// socket timeouts only let the loop re-check the interrupt flag
					if( !(e instanceof SocketTimeoutException ) )
						Log.e(Wsdsrv.TAG, "RecvThrd error:" + e.getMessage());  
				} 
			}
		}
	}

	
	/**
	 * Holds a multicast socket joined to the group and a unicast socket on a free port. Each
	 * socket has its own receive thread, and both feed mDispatch.
	 */
	class UdpLayer extends Transport {
		
		private DatagramSocket mSocket;
		private MulticastSocket mMCSock;
		private RecvThrd mMCRecv;
		private RecvThrd mUNRecv;
		/**
		 * Shared by both receive threads. Its synchronized method locks this anonymous object, so
		 * at most one datagram is parsed and delivered at a time.
		 */
		public DataReceiver mDispatch = new DataReceiver(){

			public synchronized void onSoapUdp(byte[] soapudp, InetSocketAddress sockAddr) {
				// ignore our own packets looped back from the multicast group
				if((mSocket.getLocalPort() == sockAddr.getPort())
				 && (mSocket.getLocalAddress().equals(sockAddr.getAddress())) ) {
					Log.i(Wsdsrv.TAG, "discard self multicast msg ...");
					return;
				}

				// Null when parsing fails; each entry's onRecvData returns at once on null, so a
				// bad datagram reaches no FSM.
				SoapSerializationEnvelope envelope = unSerialize(soapudp);	
				// Every entry receives the same envelope object and parses it on its own, so each
				// entry builds its own WsdMsg.
				Iterator<SoapSend.SoapEntry> iter = mClntList.iterator();
				while(iter.hasNext()) {
					SoapEntry t  = iter.next();
					t.onRecvData(envelope, sockAddr);
				}
			}
		};
		public InetAddress findNetAddress()
		{
			Enumeration<NetworkInterface> ifs;
			boolean bFindIP = false;
			InetAddress ip = null;
			try {
			   ifs = NetworkInterface.getNetworkInterfaces();
			} catch(SocketException e) {
			   return ip;
			}
			// The inner break leaves only the address loop; bFindIP is what stops the interface
			// loop too.
			while (ifs.hasMoreElements() && !bFindIP) {
			   NetworkInterface netif = ifs.nextElement();
			   Enumeration<InetAddress> ips = netif.getInetAddresses();
			   while (ips.hasMoreElements()) {
			      ip = ips.nextElement();
			      Log.i(Wsdsrv.TAG, "ip = " + ip.getHostAddress());
			      // The colon test excludes IPv6 addresses, since only their text form contains
			      // ':'.
			      if (ip.isSiteLocalAddress() && !ip.isLoopbackAddress()
			            && ip.getHostAddress().indexOf(":")==-1) {
			         bFindIP = true;
			         break;
			      }
			   }
			}
			// Without this reset, ip would still hold the last address examined, even though it
			// failed the test.
			if(!bFindIP) {
				Log.e(Wsdsrv.TAG, "bad net connection");
				ip = null;
			}
			return ip;
		}
		
		/**
		 * Set once when the UdpLayer is constructed, so a restart through startUdpLayer keeps the
		 * same address. A null value makes the unicast bind below use the wildcard address.
		 */
		private InetAddress mLocalIP = findNetAddress();
		private int mMCPort = WsdMsg.MULTICAST_PORT;
		public UdpLayer(){
			
		}
		
		/**
		 * Binds the multicast socket first, then the unicast socket, and starts the two receive
		 * threads only after both are bound. An IOException from any step leaves the layer partly
		 * set up and goes to the caller.
		 */
		public void startUdpLayer() throws IOException{
			Log.i(Wsdsrv.TAG, "UdpLayer.startUdpLayer");
			// Used only for logging, but an UnknownHostException here is an IOException and aborts
			// the start.
			InetAddress lad = InetAddress.getLocalHost();
			Log.i(Wsdsrv.TAG, "Localhost: " + lad.getHostName() + "ip list");
			
	
			// On a restart the previous receive threads are interrupted, and the previous multicast
			// socket leaves the group and is closed before a new one takes the port.
			if(mMCRecv != null) {
				// interrupt does not wait. An old thread still blocked in receive gets a
				// SocketException when its socket is closed below, logs it, sees its interrupt
				// flag and exits.
				mMCRecv.interrupt();
				mUNRecv.interrupt();
			}
			if(mMCSock != null) {
				mMCSock.leaveGroup(InetAddress.getByName(WsdMsg.MULTICAST_IP));
				mMCSock.close();
			}
			// Created unbound so that setReuseAddress takes effect; the option must be set before
			// bind.
			mMCSock = new MulticastSocket(null);
			// A time-to-live of 1 keeps outgoing multicast on the local link.
			mMCSock.setTimeToLive(1);
			mMCSock.setReuseAddress(true); 
			// Binds to the wildcard address on the fixed discovery port, so group traffic on any
			// interface is received.
			mMCSock.bind(new InetSocketAddress(mMCPort));			
			mMCSock.joinGroup(InetAddress.getByName(WsdMsg.MULTICAST_IP));
			// Receive wakes every second so RecvThrd can check its interrupt flag.
			mMCSock.setSoTimeout(1000);
			Log.i(Wsdsrv.TAG, "assign a multicast socket " + Integer.toString(mMCSock.getLocalPort()));
			Log.i(Wsdsrv.TAG, "assign a multicast ip " + 
					WsdMsg.MULTICAST_IP);
			
			
			if(mSocket != null) {
				mSocket.close();
			}
			
			// getIdlePort returns 0 when no port in the range can be bound, and binding to port 0
			// lets the system choose a free one.
			int port = getIdlePort(1025, 65534);
			mSocket = new DatagramSocket(null);
			mSocket.setReuseAddress(true);
			mSocket.setSoTimeout(1000);
			// Bound to mLocalIP, so the local address that mDispatch compares against is the
			// address peers see as sender.
			mSocket.bind(new InetSocketAddress(mLocalIP, port));
			Log.i(Wsdsrv.TAG, "assign a udp socket " + Integer.toString(mSocket.getLocalPort()));
			Log.i(Wsdsrv.TAG, "assign a udp at: " + mSocket.getLocalAddress().toString());

			
			mMCRecv = new RecvThrd(mMCSock, mDispatch);
			mUNRecv = new RecvThrd(mSocket, mDispatch);
			mMCRecv.start();
			mUNRecv.start();
			
		}

		/**
		 * Each wait can last about one socket timeout (1000 ms), because receive only returns on
		 * data, timeout or a closed socket.
		 */
		public void stopUdpLayer() throws UnknownHostException, IOException, InterruptedException {
			Log.i(Wsdsrv.TAG, "to stop UdpLayer ...");
			// The threads are stopped before the sockets are closed, each by interrupt and then
			// polling until it terminates. After a failed startUdpLayer no thread was started, and
			// there is nothing to stop.
			if(mMCRecv == null || mUNRecv == null)
				return;
			mMCRecv.interrupt();
			while(mMCRecv.getState() != Thread.State.TERMINATED)
				Thread.sleep(10);
			mUNRecv.interrupt();
			while(mUNRecv.getState() != Thread.State.TERMINATED)
				Thread.sleep(10);
			
			// The group is left while the socket is still open, and the socket is closed only
			// after both threads have ended.
			mMCSock.leaveGroup(InetAddress.getByName(WsdMsg.MULTICAST_IP));
			Log.i(Wsdsrv.TAG, "stop UdpLayer ok");
			
			mMCSock.close();
			// Nulled so that a later startUdpLayer skips the leave and close of this socket.
			mMCSock = null;
			mSocket.close();
			mSocket = null;
		}
		
		/**
		 * call is the abstract method of ksoap2's Transport. Here it only logs; messages go out
		 * through udpSend.
		 */
		public void call(String soapAction, SoapEnvelope envelope)
				throws IOException, XmlPullParserException {
			Log.i(Wsdsrv.TAG, "----");
		}
		
		/**
		 * Synchronized on the UdpLayer, so concurrent senders never share the socket mid-send.
		 * Packets leave from the unicast socket, so unicast replies come back to mUNRecv.
		 */
		public synchronized void udpSend(byte[] buf, int off, int len, InetSocketAddress sockaddr) 
		throws IOException {
			DatagramPacket p = new DatagramPacket(buf, off, len, sockaddr.getAddress(), sockaddr.getPort());
			mSocket.send(p);
		}

		/**
		 * createRequestData is the Transport helper that writes the envelope as XML bytes. A null
		 * result makes sendWsdMsg return false.
		 */
		public byte[] serialize(SoapSerializationEnvelope envelope) {

			byte[] ret = null;
			try {
				ret = createRequestData(envelope);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return ret;
		}
		
		/**
		 * parseResponse fills the envelope's headerIn and bodyIn from the bytes. Any XML, I/O or
		 * runtime error yields null, so garbage on the port never leaves the receive thread as an
		 * exception.
		 */
		public SoapSerializationEnvelope unSerialize(byte[] stream){
			ByteArrayInputStream bis = new ByteArrayInputStream(stream);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(121);
			try {
				parseResponse(envelope, bis);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				envelope = null;
			} catch (IOException e) {
				e.printStackTrace();
				envelope = null;
			} catch (RuntimeException e) {
				Log.e(Wsdsrv.TAG, "malformed soap packet: " + e);
				envelope = null;
			}
			
			return envelope;
		} 
		/**
		 * A port counts as idle if a UDP DatagramSocket can be opened on it. The probe socket is
		 * closed at once.
		 */
		public boolean isIdlePort(int port) {  
		    boolean ret = false;  
		    
		    try {
		        DatagramSocket tmp = new DatagramSocket(port);  
		        tmp.close();  
		        ret = true;  
		    } catch (IOException e) {   
		    }  
		    return ret;
		}

		// returns the first bindable port in [from, to], or 0 if none
		public int getIdlePort(int from, int to ) {  
			int p = 0;
			// Each probe opens and closes a socket. From 1025 to 65534 that is at most 64510
			// probes before 0 is returned.
			for( p = from; p<=to; p++ ) {
				if(isIdlePort(p)) return p;
			}
			return 0;
		}
	}

	/**
	 * One port per user. Each received message is handed to the user through mUsr, as the payload
	 * of its event.
	 */
	private class SoapEntry implements TxPort
	{
		/**
		 * Assigned by openPort from mPortNum, so ids run 1, 2, 3 in the order ports are opened.
		 */
		private int mID = 0;
		/**
		 * The FSM that gets every message parsed by this entry as the payload of an event.
		 */
		private WsdFsm mUsr = null;

	    public SoapEntry(int id, WsdFsm usr) {
	    	mID = id;
	    	this.mUsr = usr;
	    }

	    public int getID() {
	    	return mID;
	    }
	    
		/**
		 * Fills header slots 0 to 3 with AppSequence, MessageID, To and Action; the array length
		 * comes from WsdProbeMsg.mElmntCount. The body is a Probe element with optional Types and
		 * Scopes.
		 */
		public SoapSerializationEnvelope buildProbeMsg(WsdMsg msg)
		{
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(121);
			int count = WsdProbeMsg.mElmntCount;
			Element[] header = new Element[count];
			
			Element appseq= new Element();
			appseq.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
			appseq.setName("AppSequence");
			appseq.setAttribute(null, "InstanceId", msg.mHeader.getAppSeq().getInstIdString());
			appseq.setAttribute(null, "MessageNumber", msg.mHeader.getAppSeq().getMsgNumString());
			appseq.setAttribute(null, "SequenceId", msg.mHeader.getAppSeq().getSeqIdString());
			header[0] = appseq;
			
			Element msgid = new Element();
			msgid.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			msgid.setName("MessageID");
			msgid.addChild(Node.TEXT, msg.mHeader.getMsgIDString());
			header[1] = msgid;

			Element to = new Element();
			to.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			to.setName("To");
			// With no To in the message header, the probe is addressed to the discovery URN.
			if(msg.mHeader.getmTo() == null || msg.mHeader.getmTo().equals("") ) {
				to.addChild(Node.TEXT, "urn:schemas-xmlsoap-org:ws:2005:04:discovery");
			} else {
				to.addChild(Node.TEXT, msg.mHeader.getmTo());
			}
			header[2] = to;
			
			
			Element action = new Element();
			action.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			action.setName("Action");
			
			action.addChild(Node.TEXT, "http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe"); 
			header[3] = action;
			
			WsdProbeMsg pb = (WsdProbeMsg) msg;
			SoapObject probe = new SoapObject("http://schemas.xmlsoap.org/ws/2005/04/discovery", "Probe");
		    String types = "";
		    PropertyInfo typeinfo = new PropertyInfo();
		    typeinfo.namespace = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
		    typeinfo.name = "Types";
		    // types is still empty here, so this only records the String class as the property
		    // type.
		    typeinfo.type = types.getClass();

		    // Items are joined with a trailing space. Example: types ["a", "b"] give "a b ", which
		    // parseProbe splits back into two entries, because split drops trailing empty strings.
		    for(String t: pb.getTypes()) {
		    	types = types + t + " ";
		    }
		    // The Types element is omitted when the message has no types; Scopes below follows the
		    // same rule.
		    if(!types.equals("")) {
		    	probe.addProperty(typeinfo, types); 
		    }
		    
		    String scopes = "";
		    PropertyInfo scopeinfo = new PropertyInfo();
		    scopeinfo.namespace = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
		    scopeinfo.name = "Scopes";
		    scopeinfo.type = types.getClass();

		    // Each scope URI is written in its toString form, space separated, in list order.
		    for(URI uri: pb.getScopes().getUriList()) {
		    	scopes = scopes + uri.toString() + " ";
		    }
		    if(!scopes.equals("")) {
		    	probe.addProperty(scopeinfo, scopes);
		    }
		    
		    envelope.setOutputSoapObject(probe);
		    
			// The header array is attached after it is filled; ksoap2 writes headerOut when the
			// envelope is serialized.
			envelope.headerOut = header;
			return envelope;
			
		}

		/**
		 * The same four header slots as a probe plus RelatesTo in slot 4. The body is ProbeMatches
		 * with one ProbeMatch child per entry of getPMs, in list order.
		 */
		public SoapSerializationEnvelope buildPMMsg(WsdMsg msg)
		{
			SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(121);
			int count = WsdPMMsg.mElmntCount;
			Element[] header = new Element[count];

			Element appseq= new Element();
			appseq.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
			appseq.setName("AppSequence");
			appseq.setAttribute(null, "InstanceId", msg.mHeader.getAppSeq().getInstIdString());
			appseq.setAttribute(null, "MessageNumber", msg.mHeader.getAppSeq().getMsgNumString());
			appseq.setAttribute(null, "SequenceId", msg.mHeader.getAppSeq().getSeqIdString());
			header[0] = appseq;

			Element msgid = new Element();
			msgid.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			msgid.setName("MessageID");
			msgid.addChild(Node.TEXT, msg.mHeader.getMsgIDString());
			header[1] = msgid;
			
			Element to = new Element();
			to.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			to.setName("To");
			// A reply with no explicit To is addressed to the anonymous-role URI.
			if(msg.mHeader.getmTo() == null || msg.mHeader.getmTo().equals("") ) {
				to.addChild(Node.TEXT, "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
			} else {
				to.addChild(Node.TEXT, msg.mHeader.getmTo());
			}
			header[2] = to;
			
			Element action = new Element();
			action.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			action.setName("Action");
			action.addChild(Node.TEXT, "http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches"); 
			header[3] = action;

			Element relates = new Element();
			relates.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			relates.setName("RelatesTo");
			// RelatesTo carries the header's relate-to string, which ties this reply to the
			// message ID it answers.
			relates.addChild(Node.TEXT, msg.mHeader.getRelatetoString()); 
			header[4] = relates;
		
			WsdPMMsg probematch = (WsdPMMsg) msg;
			SoapObject pms = new SoapObject("http://schemas.xmlsoap.org/ws/2005/04/discovery", "ProbeMatches");
			envelop.headerOut = header;
			envelop.setOutputSoapObject(pms);
			
			// Each child is built completely and appended at the end of this loop body, so an
			// early break leaves the current match out.
			for(WsdPMType pmt : probematch.getPMs()) {
				SoapObject pm = new SoapObject("http://schemas.xmlsoap.org/ws/2005/04/discovery", "ProbeMatch");
				SoapObject endp = new SoapObject("http://schemas.xmlsoap.org/ws/2004/08/addressing", "EndpointReference");
				
				PropertyInfo infoaddr = new PropertyInfo();
				infoaddr.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
				infoaddr.setName("Address");
				String addr = pmt.getmEndp().toString();
				// assert runs only when assertions are enabled; otherwise an empty address is
				// written as is.
				assert addr != null;
				assert ! addr.equals("");
				infoaddr.setType(addr.getClass());
				endp.addProperty(infoaddr, addr);
				
				PropertyInfo infoendp = new PropertyInfo();
				infoendp.setName("EndpointReference");
				infoendp.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
				infoendp.setType(endp.getClass());
				pm.addProperty(infoendp, endp);

				// Types are joined with spaces in the same way as in buildProbeMsg and left out
				// when empty.
				LinkedList<String> types =	pmt.getmType();
				String typelist = "";
				for(String type: types ) {
					typelist = typelist + type +" ";
				}
				if(!typelist.equals("")) {
					PropertyInfo infotype = new PropertyInfo();
					infotype.setName("Types");
					infotype.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
					infotype.setType(typelist.getClass());
					pm.addProperty(infotype, typelist);
				}
				
				WsdScopeType scopes = pmt.getmScope();
				String scopelist = "";
				// A single match whose scopes do not use rfc2396 matching nulls the whole envelope
				// and stops the loop, so sendWsdMsg logs a build failure and returns false.
				if(!scopes.mMatchby.equals("http://schemas.xmlsoap.org/ws/2005/04/discovery/rfc2396")) {
					Log.i(Wsdsrv.TAG, "only support matched by rfc2396");
					envelop = null;
					break;
				}
				
				for(URI uri :scopes.getUriList()) {
					String scope = uri.toString();
					scopelist = scopelist + scope + " ";
				}
				if(!scopelist.equals("")) {
					PropertyInfo infoscope = new PropertyInfo();
					infoscope.setName("Scopes");
					infoscope.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
					infoscope.setType(scopelist.getClass());
					pm.addProperty(infoscope, scopelist);
				}
				
				URL xAddr = pmt.getmXaddrs();
				if(xAddr != null && !xAddr.equals("")) {
					String xAddrStr = xAddr.toString();
					PropertyInfo infoxaddr = new PropertyInfo();
					infoxaddr.setName("XAddrs");
					infoxaddr.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
					infoxaddr.setType(xAddrStr.getClass());
					pm.addProperty(infoxaddr, xAddrStr);
				}
				
				// MetadataVersion is always written, as a decimal string.
				int metaver = pmt.getmMetaVer();
				String metaverstr = Integer.toString(metaver);
				PropertyInfo infometa = new PropertyInfo();
				infometa.setName("MetadataVersion");
				infometa.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
				infometa.setType(metaverstr.getClass());
				pm.addProperty(infometa, metaverstr);
				
				PropertyInfo infopm = new PropertyInfo();
				infopm.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
				infopm.setName("ProbeMatch");
				infopm.setType(pm.getClass());
				pms.addProperty(infopm, pm);
			}
			
			return envelop;
		}
		
		/**
		 * Fills the same four header slots as a probe and puts a Resolve body holding one
		 * EndpointReference with its Address.
		 */
		public SoapSerializationEnvelope buildResolveMsg(WsdMsg msg)
		{
			SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(121);
			int count = WsdResolveMsg.mElmntCount;
			Element[] header = new Element[count];
			// Attached before the slots are filled; the envelope holds the array itself, so the
			// later assignments still reach it.
			envelop.headerOut = header;
			
			Element appseq= new Element();
			appseq.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
			appseq.setName("AppSequence");
			appseq.setAttribute(null, "InstanceId", msg.mHeader.getAppSeq().getInstIdString());
			appseq.setAttribute(null, "MessageNumber", msg.mHeader.getAppSeq().getMsgNumString());
			appseq.setAttribute(null, "SequenceId", msg.mHeader.getAppSeq().getSeqIdString());
			header[0] = appseq;
			
			Element msgid = new Element();
			msgid.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			msgid.setName("MessageID");
			msgid.addChild(Node.TEXT, msg.mHeader.getMsgIDString());
			header[1] = msgid;

			Element to = new Element();
			to.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			to.setName("To");
			if(msg.mHeader.getmTo() == null || msg.mHeader.getmTo().equals("") ) {
				to.addChild(Node.TEXT, "urn:schemas-xmlsoap-org:ws:2005:04:discovery");
			} else {
				to.addChild(Node.TEXT, msg.mHeader.getmTo());
			}
			header[2] = to;
			
			Element action = new Element();
			action.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			action.setName("Action");	
			action.addChild(Node.TEXT, "http://schemas.xmlsoap.org/ws/2005/04/discovery/Resolve"); 
			header[3] = action;
			
			WsdResolveMsg value = (WsdResolveMsg) msg;
			SoapObject resolve = new SoapObject("http://schemas.xmlsoap.org/ws/2005/04/discovery", "Resolve");
			
			// The endpoint address is nested as EndpointReference/Address, which is the shape
			// parseResolve reads.
			SoapObject endp = new SoapObject("http://schemas.xmlsoap.org/ws/2004/08/addressing", "EndpointReference");
			String urn = value.getmEndp().toString();
			PropertyInfo infoaddr = new PropertyInfo();
			infoaddr.setName("Address");
			infoaddr.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			infoaddr.setType(urn.getClass());
			endp.addProperty(infoaddr, urn);
			
			PropertyInfo infoendp = new PropertyInfo();
			infoendp.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			infoendp.setName("EndpointReference");
			infoendp.setType(endp.getClass());
			resolve.addProperty(infoendp, endp);
			envelop.setOutputSoapObject(resolve);
    		
			return envelop;
		}

		
		/**
		 * Builds a ResolveMatches reply with five header slots, as buildPMMsg does, and a body
		 * with a single match taken from getmMatches.
		 */
		public SoapSerializationEnvelope buildRMMsg(WsdMsg msg)
		{
			SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(121);
			int count = WsdRMMsg.mElmntCount;
			Element[] header = new Element[count];

			Element appseq= new Element();
			appseq.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
			appseq.setName("AppSequence");
			appseq.setAttribute(null, "InstanceId", msg.mHeader.getAppSeq().getInstIdString());
			appseq.setAttribute(null, "MessageNumber", msg.mHeader.getAppSeq().getMsgNumString());
			appseq.setAttribute(null, "SequenceId", msg.mHeader.getAppSeq().getSeqIdString());
			header[0] = appseq;
			
			Element msgid = new Element();
			msgid.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			msgid.setName("MessageID");
			msgid.addChild(Node.TEXT, msg.mHeader.getMsgIDString());
			header[1] = msgid;

			Element to = new Element();
			to.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			to.setName("To");
			// As in probe-match replies, an empty To falls back to the anonymous-role URI.
			if(msg.mHeader.getmTo() == null || msg.mHeader.getmTo().equals("") ) {
				to.addChild(Node.TEXT, "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous");
			} else {
				to.addChild(Node.TEXT, msg.mHeader.getmTo());
			}
			header[2] = to;
			
			Element action = new Element();
			action.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			action.setName("Action");
			action.addChild(Node.TEXT, "http://schemas.xmlsoap.org/ws/2005/04/discovery/ResolveMatches"); 
			header[3] = action;

			Element relates = new Element();
			relates.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			relates.setName("RelatesTo");
			relates.addChild(Node.TEXT, msg.mHeader.getRelatetoString()); 
			header[4] = relates;
			
			WsdRMMsg rmmsg = (WsdRMMsg)msg;
			SoapObject rms = new SoapObject("http://schemas.xmlsoap.org/ws/2005/04/discovery", "ResolveMatches" );
			envelop.headerOut = header;
			envelop.setOutputSoapObject(rms);
			
			// Only one match is encoded, so the body holds at most one child.
			WsdRMType rmt = rmmsg.getmMatches();
			SoapObject rm = new SoapObject("http://schemas.xmlsoap.org/ws/2005/04/discovery", "ProbeMatch");
			SoapObject endp = new SoapObject("http://schemas.xmlsoap.org/ws/2004/08/addressing", "EndpointReference");
			
			PropertyInfo info = new PropertyInfo();
			
			info.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			info.setName("Address");
			String addr = rmt.getmEndp().toString();
			info.setType(addr.getClass());
			endp.addProperty(info, addr);
			
			PropertyInfo infoendp = new PropertyInfo();
			infoendp.setName("EndpointReference");
			infoendp.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			infoendp.setType(endp.getClass());
			rm.addProperty(infoendp, endp);

			LinkedList<String> types =	rmt.getmType();
			String typelist = "";
			for(String type: types ) {
				typelist = typelist + type +" ";
			}
			if(!typelist.equals("")) {
				PropertyInfo infotype = new PropertyInfo();
				infotype.setName("Types");
				infotype.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
				infotype.setType(typelist.getClass());
				rm.addProperty(infotype, typelist);
			}
			
			WsdScopeType scopes = rmt.getmScope();
			String scopelist = "";
			// A non-rfc2396 scope matcher nulls the envelope, so nothing is sent; in that case the
			// match child is never added.
			if(!scopes.mMatchby.equals("http://schemas.xmlsoap.org/ws/2005/04/discovery/rfc2396")) {
				Log.i(Wsdsrv.TAG, "only support matched by rfc2396");
				envelop = null;
			} else {

				for(URI uri :scopes.getUriList()) {
					String scope = uri.toString();
					scopelist = scopelist + scope + " ";
				}
				if(!scopelist.equals("")) {
					PropertyInfo infoscope = new PropertyInfo();
					infoscope.setName("Scopes");
					infoscope.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
					infoscope.setType(scopelist.getClass());
					rm.addProperty(infoscope, scopelist);
				}
				
				URL xAddr = rmt.getmXaddrs();
				if(xAddr != null && !xAddr.equals("")) {
					String xAddrStr = xAddr.toString();
					PropertyInfo infoxaddr = new PropertyInfo();
					infoxaddr.setName("XAddrs");
					infoxaddr.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
					infoxaddr.setType(xAddrStr.getClass());
					rm.addProperty(infoxaddr, xAddrStr);
				}
				
				int metaver = rmt.getmMetaVer();
				String metaverstr = Integer.toString(metaver);
				PropertyInfo infometa = new PropertyInfo();
				infometa.setName("MetadataVersion");
				infometa.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
				infometa.setType(metaverstr.getClass());
				rm.addProperty(infometa, metaverstr);
				
				PropertyInfo infopm = new PropertyInfo();
				infopm.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
				infopm.setName("ResolveMatch");
				infopm.setType(rm.getClass());
				rms.addProperty(infopm, rm);
			}
			return envelop;
		}
		
		/**
		 * Fills four header slots and a Hello body with EndpointReference, optional Types and
		 * Scopes, XAddrs and MetadataVersion.
		 */
		public SoapSerializationEnvelope buildHelloMsg(WsdMsg msg) {
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(121);
			int count = WsdHelloMsg.mElmntCount;
			Element[] header = new Element[count];
			
			// Attached before filling, as in buildResolveMsg.
			envelope.headerOut = header;
			
			Element appseq= new Element();
			appseq.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
			appseq.setName("AppSequence");
			appseq.setAttribute(null, "InstanceId", msg.mHeader.getAppSeq().getInstIdString());
			appseq.setAttribute(null, "MessageNumber", msg.mHeader.getAppSeq().getMsgNumString());
			appseq.setAttribute(null, "SequenceId", msg.mHeader.getAppSeq().getSeqIdString());
			header[0] = appseq;
			
			Element msgid = new Element();
			msgid.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			msgid.setName("MessageID");
			msgid.addChild(Node.TEXT, msg.mHeader.getMsgIDString());
			header[1] = msgid;
			
			
			Element to = new Element();
			to.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			to.setName("To");
			// To is always the discovery URN here, whatever the message header holds.
			to.addChild(Node.TEXT, "urn:schemas-xmlsoap-org:ws:2005:04:discovery");
			header[2] = to;
			
			
			Element action = new Element();
			action.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			action.setName("Action");
			
			action.addChild(Node.TEXT, "http://schemas.xmlsoap.org/ws/2005/04/discovery/Hello"); 
			header[3] = action;
			
			WsdHelloMsg hellomsg = (WsdHelloMsg) msg;
			SoapObject hello = new SoapObject("http://schemas.xmlsoap.org/ws/2005/04/discovery", "Hello");
			envelope.setOutputSoapObject(hello);
			

			
			String addr =  hellomsg.getmEndp().toString();
			PropertyInfo infoaddr = new PropertyInfo();
			infoaddr.setName("Address");
			infoaddr.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			infoaddr.setType(addr.getClass());
			SoapObject endp = new SoapObject("http://schemas.xmlsoap.org/ws/2004/08/addressing", "EndpointReference");
			endp.addProperty(infoaddr, addr);
			
			PropertyInfo infoendp = new PropertyInfo();
			infoendp.setName("EndpointReference");
			infoendp.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			infoendp.setType(addr.getClass());
			hello.addProperty(infoendp, endp);
			
			   
		   String types = "";
			
			for(String type: hellomsg.getmTypes()) {
    			types = types + type + " ";
			}
			if(!types.equals("")) {
				PropertyInfo infotype = new PropertyInfo();
				infotype.setName("Types");
				infotype.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
				infotype.setType(types.getClass());
				hello.addProperty(infotype, types);
			}
			
    		
			String scopelist = "";
    		WsdScopeType scopes = hellomsg.getmScope();
    		// Any scope matcher other than rfc2396 returns null, and sendWsdMsg reports the
    		// failure.
    		if(!scopes.getMatchBy().equals("http://schemas.xmlsoap.org/ws/2005/04/discovery/rfc2396")) {
    			Log.i(Wsdsrv.TAG,"only support match by rfc 2396");
    			envelope = null;
    		} else {
    			for(URI uri: scopes.getUriList()) {
    				String scope = uri.toString();
    				scopelist = scopelist + scope + " ";
    			}
    			if(!scopelist.equals("")) {
    				PropertyInfo infoscope = new PropertyInfo();
    				infoscope.setName("Scopes");
    				infoscope.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
    				infoscope.setType(scopelist.getClass());
    				hello.addProperty(infoscope, scopelist);
    			}
    			
				// XAddrs is written without a null check, so a hello must carry an XAddr.
				String xaddr = hellomsg.getmXAddr().toString();
				PropertyInfo infoxaddr = new PropertyInfo();
				infoxaddr.setName("XAddrs");
				infoxaddr.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
				infoxaddr.setType(xaddr);
				hello.addProperty(infoxaddr, xaddr);

    		    // The boxed version is written as its decimal text.
    		    Integer ver = hellomsg.getmMetaVer();
				PropertyInfo infover = new PropertyInfo();
				infover.setName("MetadataVersion");
				infover.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
				infover.setType(ver.toString().getClass());
				hello.addProperty(infover, ver.toString());
    		}
    		
			return envelope;
		}
		/**
		 * Fills the same four header slots as a hello and a Bye body.
		 */
		public SoapSerializationEnvelope buildByeMsg(WsdMsg msg) {
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(121);
			int count = WsdByeMsg.mElmntCount;
			Element[] header = new Element[count];
			
			envelope.headerOut = header;

			Element appseq= new Element();
			appseq.setNamespace("http://schemas.xmlsoap.org/ws/2005/04/discovery");
			appseq.setName("AppSequence");
			appseq.setAttribute(null, "InstanceId", msg.mHeader.getAppSeq().getInstIdString());
			appseq.setAttribute(null, "MessageNumber", msg.mHeader.getAppSeq().getMsgNumString());
			appseq.setAttribute(null, "SequenceId", msg.mHeader.getAppSeq().getSeqIdString());
			header[0] = appseq;
			
			Element msgid = new Element();
			msgid.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			msgid.setName("MessageID");
			msgid.addChild(Node.TEXT, msg.mHeader.getMsgIDString());
			header[1] = msgid;
			
			
			Element to = new Element();
			to.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			to.setName("To");
			to.addChild(Node.TEXT, "urn:schemas-xmlsoap-org:ws:2005:04:discovery");
			header[2] = to;
			
			
			Element action = new Element();
			action.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			action.setName("Action");
			
			action.addChild(Node.TEXT, "http://schemas.xmlsoap.org/ws/2005/04/discovery/Bye"); 
			header[3] = action;
			
			WsdByeMsg byemsg = (WsdByeMsg) msg;
			SoapObject bye = new SoapObject( "http://schemas.xmlsoap.org/ws/2005/04/discovery", "Bye");
			
			
			// The endpoint string is placed directly under EndpointReference, without a nested
			// Address element.
			String addr =  byemsg.getmEndp().toString();
			PropertyInfo infobye = new PropertyInfo();
			infobye.setNamespace("http://schemas.xmlsoap.org/ws/2004/08/addressing");
			infobye.setName("EndpointReference");
			infobye.setType(addr);
			bye.addProperty(infobye, addr);
			envelope.setOutputSoapObject(bye);
			
			
			return envelope;
		}
		
		/**
		 * Goes through the received header elements and copies each known one into a fresh
		 * WsdHeader, matching on local name only. Text values come from each element's first child
		 * via getText(0).
		 */
		public WsdHeader parseWsdHeader(SoapSerializationEnvelope envelope) {
			WsdHeader header = new WsdHeader();
			String name;
			// headerIn is filled by parseResponse in unSerialize.
			Element[] node = envelope.headerIn;
			
			Log.i(Wsdsrv.TAG, "to parseWsdHeader ...");
			for(int i = 0; i < node.length; i++) {
				name = node[i].getName();
				Log.i(Wsdsrv.TAG, "get a element:" + name);
				if(name.equals("Action")){
					header.setAction(node[i].getText(0));
				} else if(name.equals("MessageID")) {
					String msgid = node[i].getText(0);
					header.setMsgIDString(msgid);
				} else if(name.equals("To")) {
					header.setmTo(node[i].getText(0));
				} else if(name.equals("AppSequence")) {
					WsdAppSeq seq = new WsdAppSeq();
					String value = node[i].getAttributeValue(null, "InstanceId");
					// InstanceId is read as a long and MessageNumber as an int. A missing or
					// non-numeric value throws, and onRecvData then drops the whole message.
					seq.setInstId(Long.parseLong(value));
					seq.setMsgNum(Integer.parseInt(node[i].getAttributeValue(null, "MessageNumber")));
					value = node[i].getAttributeValue(null, "SequenceId");

					// SequenceId is kept as text.
					seq.setSeqIdString(value);
					
					header.setAppSeq(seq);
				} else if(name.equals("RelatesTo")) {
					String value;
					value = node[i].getText(0);
					header.setRelatetoString(value);
				} else { 
					// Unknown header elements are logged and skipped, so extra headers do not
					// reject a message.
					Log.i(Wsdsrv.TAG, "Unkown element in wsd header");
				}
			}
			return header;
		}
		
		/**
		 * Each of the two blocks catches its own exceptions, so a Probe without Types still yields
		 * its Scopes, and the reverse. ksoap2 may deliver a value as a String or as a
		 * SoapPrimitive, so both forms are accepted.
		 */
		public WsdProbeMsg parseProbe(SoapObject probe, WsdHeader header)  {
			WsdProbeMsg msg = new WsdProbeMsg();	
			try {
				Log.i(Wsdsrv.TAG, "to parse types in probe");
				Object value = probe.getProperty("Types");
				Log.i(Wsdsrv.TAG, "prop type is " + value.getClass().toString());
				if(value instanceof java.lang.String) {
					String[] types;
					// Splits on single spaces. Example: "a b " gives ["a", "b"], while " a" gives
					// ["", "a"] because leading empty strings are kept.
					types = ((String)value).split(" ");
					for(int i = 0 ;i < types.length; i++) {
						msg.addType(types[i]);
					}				
				} else if (value instanceof SoapPrimitive) {
					String[] types;
					types = ((SoapPrimitive)value).toString().split(" ");
					for(int i = 0 ;i < types.length; i++) {
						msg.addType(types[i]);
					}				
				} else {
					Log.e(Wsdsrv.TAG, "unknown property");
				}
								

			} catch(Exception e) {
				Log.i(Wsdsrv.TAG, e.getMessage());
			}
		
			try {
				Log.i(Wsdsrv.TAG, "to parse scopes in probe");		
				Object value = probe.getProperty("Scopes");
				Log.i(Wsdsrv.TAG, "prop type is " + value.getClass().toString());
				
				if(value instanceof java.lang.String) {
					String[] scopes = ((String) value).split(" ");
					for(int i = 0 ;i < scopes.length; i++) {
						// Every scope from a Probe is recorded with the rfc2396 matcher, the only
						// one the builders accept.
						msg.addScope("http://schemas.xmlsoap.org/ws/2005/04/discovery/rfc2396", scopes[i]);
					}				
				} else if (value instanceof SoapPrimitive) {
					String[] scopes = ((SoapPrimitive) value).toString().split(" ");
					for(int i = 0 ;i < scopes.length; i++) {
						msg.addScope("http://schemas.xmlsoap.org/ws/2005/04/discovery/rfc2396", scopes[i]);
					}
				} else {
					Log.e(Wsdsrv.TAG, "unknown property");
				}
			} catch(Exception e) {
				Log.i(Wsdsrv.TAG, e.getMessage());
			}
			
			return msg;
		}		
		
		
		/**
		 * Each property of ProbeMatches is read as one ProbeMatch, and each of its children is
		 * matched by local name. A child value that is neither a String nor a SoapPrimitive is
		 * skipped with continue, and unknown names are ignored.
		 */
		public WsdPMMsg parsePM(SoapObject probematches, WsdHeader header) {
			
			WsdPMMsg msg = new WsdPMMsg();
			
			for(int i = 0; i < probematches.getPropertyCount(); i++) {
				// A non-object child throws ClassCastException here, which onRecvData catches,
				// dropping the message.
				SoapObject pm = (SoapObject) probematches.getProperty(i);
				WsdPMType pmt = new WsdPMType();
				
				for(int k = 0; k < pm.getPropertyCount(); k++){
					Object value = pm.getProperty(k);
					String[] types;
					PropertyInfo info = new PropertyInfo();
					
					// getPropertyInfo fills info with the child's name, which selects the branch
					// below.
					pm.getPropertyInfo(k, info);
					
					Log.i(Wsdsrv.TAG, "to parse " + info.getName());
					Log.i(Wsdsrv.TAG,"VALUE's type is " + value.getClass().toString());
					if(info.getName().equals("EndpointReference")){
						value = ((SoapObject)value).getProperty("Address");
						String addr;
						if(value instanceof SoapPrimitive) {
							addr = ((SoapPrimitive)value).toString();
						} else if(value instanceof String) {
							addr = (String)value;
						} else {
							Log.e(Wsdsrv.TAG, "unknown property");
							continue;
						}
						
						Log.i(Wsdsrv.TAG,"get endp=" + addr);
						WsdEndpointType end = new WsdEndpointType();
						end.setEndPoint(addr);
						pmt.setmEndp(end);
					} else if(info.getName().equals("XAddrs")) {
						String xaddr;
						if(value instanceof SoapPrimitive) {
							xaddr = ((SoapPrimitive)value).toString();
						} else if(value instanceof String) {
							xaddr = (String)value;
						} else {
							Log.e(Wsdsrv.TAG, "unknown property");
							continue;
						}
						Log.i(Wsdsrv.TAG,"get XAddr=" + xaddr);
						// An XAddrs value that is not a valid URL is printed and left unset; the
						// rest of the match is still read.
						try {
							pmt.setmXaddrs(new URL(xaddr));
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					} else if(info.getName().equals("Types")) {
						LinkedList<String> list = new LinkedList<String>();
						if(value instanceof SoapPrimitive) {
							types = ((SoapPrimitive)value).toString().split(" ");
						} else if(value instanceof String){
							types = ((String)value).split(" ");
						} else {
							Log.e(Wsdsrv.TAG, "unknown property");
							continue;
						}
						for(int m = 0;m < types.length;m++){
							Log.i(Wsdsrv.TAG,"get types=" + types[m]);
							list.add(types[m]);
						}
						pmt.setmType(list);
					} else if(info.getName().equals("Scopes")){
						LinkedList<URI> list = new LinkedList<URI>(); 
						String[] scopes;
						if(value instanceof SoapPrimitive) {
							scopes = ((SoapPrimitive)value).toString().split(" ");
						} else if(value instanceof String){
							scopes = ((String)value).split(" ");
						} else {
							Log.e(Wsdsrv.TAG, "unknown property");
							continue;
						}
						// A scope that does not parse as a URI is skipped, and the others are kept
						// in order.
						URI uri = null;
						for(int n = 0;n < scopes.length; n++){
							Log.i(Wsdsrv.TAG,"get scope=" + scopes[n]);
							try {
								uri = new URI(scopes[n]);
							} catch (URISyntaxException e) {
								e.printStackTrace();
								continue;
							}
							list.add(uri);
						}
						WsdScopeType wsdscope = new WsdScopeType(list);
						pmt.setmScope(wsdscope);
					} else if(info.getName().equals("MetadataVersion")){
						String ver;
						if(value instanceof SoapPrimitive) {
							ver = ((SoapPrimitive)value).toString();
						} else if(value instanceof String) {
							ver = (String)value;
						} else {
							Log.e(Wsdsrv.TAG, "unknown property");
							continue;
						}
						Log.i(Wsdsrv.TAG,"get metaver=" + ver);
						// A non-numeric version throws NumberFormatException, which reaches
						// onRecvData's catch.
						pmt.setmMetaVer(Integer.parseInt(ver));
					}
				}
				// The match is added even when some of its children were skipped, so fields may be
				// unset.
				msg.addPM(pmt);
			}

			return msg;
		}
		
		/**
		 * Reads each Hello child by local name, accepting String or SoapPrimitive values, and sets
		 * only the fields that were present and well formed.
		 */
		public WsdHelloMsg parseHello(SoapObject hello, WsdHeader header) {
			WsdHelloMsg msg = new WsdHelloMsg();
			
			// One PropertyInfo is reused; getPropertyInfo overwrites it on each pass before the
			// name is read.
			PropertyInfo info = new PropertyInfo();
			
			for(int i = 0; i < hello.getPropertyCount(); i++) {
				Object value;
				
				hello.getPropertyInfo(i, info);
				String propname = info.getName();
				String[] scopes;
				String[] types;
				String xaddr;
				
				
				value = hello.getProperty(i);
				Log.i(Wsdsrv.TAG, "to parse " + info.getName());
				Log.i(Wsdsrv.TAG,"VALUE's type is " + value.getClass().toString());
				if(propname.equals("Types")) {
					if(value instanceof SoapPrimitive) {
						types = ((SoapPrimitive)value).toString().split(" ");
					} else if(value instanceof String) {
						types = ((String)value).split(" ");
					} else {
						Log.e(Wsdsrv.TAG, "Unknow property");
						continue;
					}
					
					LinkedList<String> typelist = new LinkedList<String>();  
					for(int k = 0; k < types.length; k++) {
					    Log.i(Wsdsrv.TAG,"get types=" + types[k]); 	
					    typelist.add(types[k]);
					}
					// "".split(" ") gives [""], so an empty Types value still yields a one-element
					// list holding an empty string.
					if(!typelist.isEmpty()) {
						msg.setmTypes(typelist);
						Log.i(Wsdsrv.TAG,"add typelist");

					}
						
				} else if(propname.equals("Scopes")) {
					if(value instanceof SoapPrimitive) {
						scopes= ((SoapPrimitive)value).toString().split(" ");
					} else if(value instanceof String) {
						scopes = ((String)value).split(" ");
					} else {
						Log.e(Wsdsrv.TAG, "Unknow property");
						continue;
					}
					URI uri;
					LinkedList<URI> scopelist = new LinkedList<URI>(); 
					// URIs that fail to parse are skipped; if all fail, the list stays empty and
					// no scope is set.
					for(int n = 0; n < scopes.length; n++) {
						uri = null;
						try {
							uri = new URI(scopes[n]);
						} catch (URISyntaxException e) {
							e.printStackTrace();
							continue;
						}
					    Log.i(Wsdsrv.TAG,"get scopes=" + scopes[n]); 	
					    scopelist.add(uri);
					}
					
					if(!scopelist.isEmpty()){
						WsdScopeType wsdscope = new WsdScopeType(scopelist);
						msg.setmScope(wsdscope);
						Log.i(Wsdsrv.TAG,"add scopeslist");
					}	
				} else if(propname.equals("EndpointReference")) {
					// EndpointReference must be an object holding Address; any other shape throws
					// ClassCastException, which onRecvData catches.
					value = ((SoapObject)value).getProperty("Address");
					String addr;
					if(value instanceof SoapPrimitive) {
						addr = ((SoapPrimitive)value).toString();
					} else if(value instanceof String) {
						addr = (String)value;
					} else {
						Log.e(Wsdsrv.TAG, "Unknow property");
						continue;
					}
					Log.i(Wsdsrv.TAG,"add endp=" + addr);
					WsdEndpointType wsdend = new WsdEndpointType();
					wsdend.setEndPoint(addr);
					msg.setmEndp(wsdend);
			
				} else if (propname.equals("XAddrs")) {
					if(value instanceof SoapPrimitive) {
						xaddr = ((SoapPrimitive)value).toString();
					} else if(value instanceof String) {
						xaddr = (String)value;
					} else {
						Log.e(Wsdsrv.TAG, "Unknow property");
						continue;
					}
					try {
						msg.setmXAddr(new URL(xaddr));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					Log.i(Wsdsrv.TAG,"add xaddr=" +xaddr);
				} else if(propname.equals("MetadataVersion")) {
					String ver;
					if(value instanceof SoapPrimitive) {
						ver = ((SoapPrimitive)value).toString();
					} else if(value instanceof String) {
						ver = (String)value;
					} else {
						Log.e(Wsdsrv.TAG, "Unknow property");
						continue;
					}
					
					// A non-numeric version throws here and the whole hello is dropped by
					// onRecvData.
					msg.setmMetaVer(Integer.parseInt(ver));
					Log.i(Wsdsrv.TAG,"add metaver=" + Integer.parseInt(ver));

				}
			}
			
	
			
			return msg;	
		}
		
		/**
		 * Reads EndpointReference/Address. When Address is neither a String nor a SoapPrimitive,
		 * the message is returned without an endpoint.
		 */
		public WsdByeMsg parseBye(SoapObject bye, WsdHeader header) {

			WsdByeMsg msg = new WsdByeMsg();
			Object value = ((SoapObject)bye.getProperty("EndpointReference")).getProperty("Address");
			String addrurn;
			if(value instanceof SoapPrimitive) {
				addrurn = ((SoapPrimitive)value).toString();
			} else if(value instanceof String){
				addrurn = (String)value;
			} else {
				Log.e(Wsdsrv.TAG, "unknown property");
				return msg;
			}
			WsdEndpointType endp = new WsdEndpointType();
			endp.setEndPoint(addrurn);
			msg.setmEndp(endp);
			
			return msg;
		}


		public WsdResolveMsg parseResolve(SoapObject resolve, WsdHeader header) {
			WsdResolveMsg msg = new WsdResolveMsg();
			// Requires Address to arrive as a SoapPrimitive; any other form throws
			// ClassCastException and onRecvData drops the message.
			String addrurn = ((SoapPrimitive) ((SoapObject)resolve.getProperty("EndpointReference")).getProperty("Address")).toString();
			WsdEndpointType endp = new WsdEndpointType();
			endp.setEndPoint(addrurn);
			msg.setmEndp(endp);
			
			return msg;
		}
		/**
		 * Same walk as parsePM, but it casts every value to SoapPrimitive or SoapObject without
		 * type checks, so an unexpected form throws and the message is dropped.
		 */
		public WsdRMMsg parseRM(SoapObject rmes, WsdHeader header) {
			WsdRMMsg msg = new WsdRMMsg();
			for(int i = 0; i < rmes.getPropertyCount(); i++) {
				SoapObject rm = (SoapObject) rmes.getProperty(i);
				WsdRMType rmt = new WsdRMType();
				for(int k = 0; k < rm.getPropertyCount(); k++){
					String[] list;
					PropertyInfo  info = new PropertyInfo();
					Object value = rm.getProperty(k);
					rm.getPropertyInfo(k, info);
					
					Log.i(Wsdsrv.TAG, "to parse " + info.getName());
					Log.i(Wsdsrv.TAG,"VALUE's type is " + value.getClass().toString());
					if(info.name.equals("EndpointReference")){
						SoapPrimitive addr = (SoapPrimitive) ((SoapObject)value).getProperty("Address");
						WsdEndpointType endp = new WsdEndpointType();
						endp.setEndPoint(addr.toString());
						rmt.setmEndp(endp);
					} else if(info.name.equals("Types")){
						LinkedList<String> typelist = new LinkedList<String>();
						
						String typestr = ((SoapPrimitive)value).toString();
						list = typestr.split(" ");
						for(String t : list) typelist.add(t);
						rmt.setmType(typelist);
					} else if(info.name.equals("Scopes")){
						String scopestr = ((SoapPrimitive)value).toString();
						list = scopestr.split(" ");

						LinkedList<URI> urilist = new LinkedList<URI>();
						// Bad URIs are printed and skipped; the rest are kept in order.
						for(String s : list) {
							try {
								urilist.add(new URI(s));
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						}
						
						WsdScopeType scope = new WsdScopeType(urilist);
						rmt.setmScope(scope);
					} else if(info.name.equals("XAddrs")){
						String xaddr  = ((SoapPrimitive)value).toString();
						try {
							rmt.setmXaddrs(new URL(xaddr));
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					} else if(info.name.equals("MetadataVersion")) {
						rmt.setmMetaVer(
								Integer.parseInt(((SoapPrimitive)value).toString()));
					}
				}
				// setmMatches is called once for each child, after that child's fields are read.
				msg.setmMatches(rmt);
			}
			return msg;
		}	
		
		/**
		 * Chooses the parser from the local name of the body element and stamps the matching type
		 * code. Any other name returns null, which onRecvData treats as nothing to deliver.
		 */
		public WsdMsg parseWsdMsgBody(SoapSerializationEnvelope envelope, WsdHeader header){
			// If bodyIn is not a SoapObject, this cast throws, and onRecvData catches it.
			SoapObject body = (SoapObject)envelope.bodyIn;
			WsdMsg msg = null;
			String name = body.getName();
			Log.i(Wsdsrv.TAG, "to parseWsdMsgBody ...");
			Log.i(Wsdsrv.TAG, String.format("there are %d node in %s", body.getPropertyCount(), name));
			if(name.equals("Probe")){
				msg = parseProbe(body, header);
				msg.mMsgtype = WsdMsg.PROBE_TYPE; 
			} else if(name.equals("ProbeMatches")) {
				msg = parsePM(body, header);
				msg.mMsgtype = WsdMsg.PMES_TYPE;
			} else if(name.equals("Hello")) {
				msg = parseHello(body, header);
				msg.mMsgtype = WsdMsg.HELLO_TYPE;					
			} else if(name.equals("Bye")) {
				msg = parseBye(body, header);
				msg.mMsgtype = WsdMsg.BYE_TYPE;
			} else if(name.equals("Resolve")) {
				msg = parseResolve(body, header);
				msg.mMsgtype = WsdMsg.RESOLVE_TYPE;
			} else if(name.equals("ResolveMatches")) {
				msg = parseRM(body, header);
				msg.mMsgtype = WsdMsg.RMES_TYPE;
			}	
			return msg;
		}
		
		/**
		 * Runs on a receive thread while mDispatch's lock is held, so an eventInd that blocks also
		 * holds up delivery to every later entry and datagram.
		 */
		public  void onRecvData(SoapSerializationEnvelope envelope, InetSocketAddress sockAddr) {
			if(envelope == null) {
				return;
			}
			WsdHeader header;
			WsdMsg msg;
			// Parsing errors from malformed input surface as runtime exceptions (casts, number
			// parsing, missing elements); catching them here keeps one bad message from ending the
			// receive thread.
			try {
				header = parseWsdHeader(envelope);
				msg = parseWsdMsgBody(envelope, header);
			} catch (RuntimeException e) {
				Log.e(Wsdsrv.TAG, "discard malformed wsd msg: " + e);
				return;
			}
			if(msg == null) {
				return;
			}
			
			
			// The sender address and the parsed header are attached after parsing; mOut false
			// marks the message as inbound.
			msg.mSockAddr = sockAddr;
			msg.mHeader = header;
			msg.mOut = false;	
		    // The message is its event's payload, so an event the FSM drops takes its message with
		    // it. Bye and Resolve raise no event here.
		    switch(msg.mMsgtype) {
		    case WsdMsg.PROBE_TYPE:
		    	mUsr.eventInd(WsdEventID.EV_PROBE_IND, msg);
		    	break;
		    case WsdMsg.PMES_TYPE:
		    	mUsr.eventInd(WsdEventID.EV_PM_IND, msg);
		    	break;
		    case WsdMsg.HELLO_TYPE:
		    	mUsr.eventInd(WsdEventID.EV_HELLO_IND, msg);
		    	break;
		    case WsdMsg.RMES_TYPE:
		    	mUsr.eventInd(WsdEventID.EV_RM_IND, msg);
		    	break;
		    }
		}

		/**
		 * Builds the envelope that matches msg.getName(), serializes it and sends it to
		 * msg.mSockAddr, which may be the multicast group or a single peer. It returns false when
		 * no builder matches or a builder returned null, and when serialization fails. True means
		 * the envelope was built and serialized; an IOException from udpSend is printed and does
		 * not change the result.
		 */
		public boolean sendWsdMsg(WsdMsg msg) {
			boolean ret = true;
			SoapSerializationEnvelope envelope = null;
			String msgtype = msg.getName();
			Log.i(Wsdsrv.TAG, "sendWsdMsg msgtype=" + msgtype);
			// Names are compared exactly, in lower case. Any other name leaves envelope null and
			// returns false below.
			if(msgtype.equals("probe")) {
				envelope = buildProbeMsg(msg);
			} else if(msgtype.equals("probematch")){
				envelope = buildPMMsg(msg);
			} else if(msgtype.equals("hello")) {
				envelope = buildHelloMsg(msg);
			} else if(msgtype.equals("bye")) {
				envelope = buildByeMsg(msg);
			} else if(msgtype.equals("resolve")) {
				envelope = buildResolveMsg(msg);
			} else if(msgtype.equals("resolvematch")) {
			    Log.i(Wsdsrv.TAG, "not support to build Resolve-Match msg");
			    envelope = buildRMMsg(msg);
			}
			
			if(envelope == null) {
				Log.e(Wsdsrv.TAG, "build envelop fail!");
				return false;
			}
			// Serialization and sending go through the shared UdpLayer, so every entry sends from
			// the same unicast socket.
			byte[] buf = mUdplayer.serialize(envelope);
			if(buf == null) {
				ret = false;
			} else {
				try {
					mUdplayer.udpSend(buf, 0, buf.length, msg.mSockAddr);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return ret;
		}
 
	}

	/**
	 * Constructing the UdpLayer runs findNetAddress through its field initializer, so the local
	 * address is fixed from this point on.
	 */
	public SoapSend() {
		mUdplayer = new UdpLayer();
	}

	/**
	 * Returns false when the UDP layer fails to start, with the error logged.
	 */
	public boolean turnOnSoapTx() {
		boolean ret = true;

		// Cleared before the start is attempted. If startUdpLayer throws, the flag stays false, so
		// openPort keeps handing out ports.
		mStopFlag = false;
		try {
			mUdplayer.startUdpLayer();
		} catch(IOException e) {
			Log.e(Wsdsrv.TAG, "start UdpLayer fail !");
			Log.e(Wsdsrv.TAG, "UdpLayer error:" + e.getMessage()); 
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Errors from stopping are printed and not passed on.
	 */
	public void turnOffSoapTx() {
		// Set first, so no new port is handed out while the layer is being stopped.
		mStopFlag = true;
		try {
			mUdplayer.stopUdpLayer();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized, so concurrent callers get distinct ids. Each call with the flag cleared adds a
	 * new entry, even for a WsdFsm that already has one; that FSM then gets each message once per
	 * entry.
	 */
	public synchronized TxPort openPort(WsdFsm usr) {
		// The flag starts true, so calls made before the first turnOnSoapTx, or after
		// turnOffSoapTx, get null.
		if(mStopFlag == true) return null;
		mPortNum++;
		mMsgs++;
	    SoapEntry p = new SoapEntry(mPortNum, usr);
	    mClntList.add(p);
		return p;
	}

	public synchronized void closePort(TxPort tx) {
	}
}
