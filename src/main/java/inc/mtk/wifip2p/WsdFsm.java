package inc.mtk.wifip2p;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Wsd FSM entity, serving as the intermediate layer between
 * http message triggers and the applications 
 *
 */
public class WsdFsm {
	
    private WsdMCChannel mMCChnl;			//mutlicast channel of WSD
    private LinkedList<WsdChannel>mUCChnl;	//unicast channel of WSD
    private SoapSend mSoapTx = new SoapSend();	//the port linked with the multicast socket of SOAP
    private TxPort mPort;					//WsdFsm assiocated with a TxPort
    private long mInstanceId = new Date().getTime();
    private WsdFsmListener mWsdFsmTrigger;	//forward the request to ServiceManager
    
    public static final int HELLO_TIMEOUT = 5000;	//trigger (Hello_pending->Idle)
    public static final int PROBE_TIMEOUT = 20000;	//trigger the PM timeout in Wait4PM
    public static final int RM_TIMEOUT = 10000;		//trigger (wait4rm->idle)
    public static final int PM_TIMEOUT = 500;		//trigger(pm_pending->sendmp)
     
	/**
	 * All messages sent get to be buffered in case of timeout for waiting
	 */
    private WsdProbeMsg mProbeSent = null;
    private WsdProbeMsg mProbeRecv = null;
    private LinkedList<WsdResolveMsg> mResolveSent = null;
    private LinkedList<WsdPMType> mPendingPM = null;
    private LinkedList<WsdHelloMsg>mHelloCache = new LinkedList<WsdHelloMsg>();
	/**
	 * Construct WsdFsm
	 */
    public WsdFsm ()
    {
        mProbeSent = new WsdProbeMsg();
        mResolveSent = new LinkedList<WsdResolveMsg>();
        mPendingPM = new LinkedList<WsdPMType>();
    }
    
    /**
     * FSM	needs turn on to setup the SoapTx and FSM itself 
     */
    public boolean turnOn() 
    {
        mFsm.initFsm();
        // Each turnOn gives channels a new instance id. For example, an object constructed at time
        // 1000 ms uses 1001 on the first turnOn and 1002 on the next.
        mInstanceId++;
        // The FSM is initialised first, so a SoapTx failure has to undo it with deinitFsm before
        // returning false.
        if(mSoapTx.turnOnSoapTx() == false){
        	try {
				mFsm.deinitFsm();
			} catch (InterruptedException e) {
				Log.e(Wsdsrv.TAG,"WsdFsm.turnOn fail, caused by"+e.toString());
			}
        	return false;
        } 
            
        mMCChnl = new WsdMCChannel(mInstanceId);
        mUCChnl = new LinkedList<WsdChannel>();
           
        mPort = mSoapTx.openPort(this);
        Log.i(Wsdsrv.TAG,"Wsdfsm turnOn ok");
        
        /*Enter the Idle*/
        mFsm.fsmInput(new FsmEvent(WsdEventID.EV_FSM_INIT_OK, null));
        return true;
    }

    /**
     * WsdFsm needs turn off to clean the SoapTx 
     */
    public boolean turnOff()
    {
            try {
				// The FSM is stopped before SoapTx is closed and the channels are dropped. The
				// method returns true even if deinitFsm was interrupted.
				mFsm.deinitFsm();
			} catch (InterruptedException e) {
				Log.i(Wsdsrv.TAG,"deinitFsm fail");
				e.printStackTrace();
			}
            mSoapTx.turnOffSoapTx();
            mMCChnl = null;
            mUCChnl = null;
            Log.i(Wsdsrv.TAG,"Wsdfsm turn off over");
            return true;
    }
    
    /**
     * Interface to Discoverer
     * Discoverer request a query info to FSM 
     */
    public int startQuery(QueryInfo qi)
    {
        Log.i(Wsdsrv.TAG,"WsdFsm.startQuery");
        FsmEvent event = new FsmEvent(WsdEventID.EV_QUERY_REQ, qi);
        mFsm.fsmInput(event);

        return 0;
    }
    
    /**
     * Interface to Publisher
     * Publish sends a publish info to FSM
     */
    public boolean startPublish(QueryInfo qi )
    {
        Log.i(Wsdsrv.TAG,"startPublish");
        FsmEvent event = new FsmEvent(WsdEventID.EV_PUBLISH_REQ, qi);
        mFsm.fsmInput(event);
        return true;
    }

    /**
     * Register Listener to FSM
     */
    public boolean registerListener( WsdFsmListener listener)
    {
        mWsdFsmTrigger = listener;
        return true;
    }
    
    public interface WsdFsmListener {
    	
        /**
         * report a remote service whose network address
         * is already known from the probe match 
         */
    	void getService(WsdPMType pm,int cancel);
    	
    	/**
    	 * While a Probe message comes from network,
    	 * send the probe match report asking if any local service matching  
    	 */
    	LinkedList<WsdPMType> askLocalService(WsdProbeMsg probe);
    	
    	/**
    	 * report a remote service announced by a hello message
    	 */
    	void reportService(WsdPMType pm);
    	
    	/**
    	 * report status of FSM
    	 */
        void FsmStatus(String err);
        
        /**
         * report a result of publish or cancel
         */
        void publishOver(int result);//publish service success

        /**
         * report over of a query
         */
        void queryOver();
    }
    
    public static enum TypeFsmListener {
    	QUERY_OVER,
    	PUBLISH_OVER
    }
    
    
    /**
     * Actions of WsdFsm are defined below 
     * According to the state and the event,
     * the related action get to be triggered 
     */
    public Fsm.Action mPublish = new Fsm.Action(){

		public void func(FsmEvent event) {
			/**
			 * build a Hello Message from the QueryInfo 
			 * give it a AppSeq
			 * and add different parts of the service info 
			 * then send out a multicast hello message
			 */
			WsdHelloMsg msg = new WsdHelloMsg();
			
			QueryInfo qi = (QueryInfo) event.getPara();
				
			// The message number is incremented before toAppSeq, so the first Hello on a fresh
			// channel carries number 1.
			mMCChnl.incMsgNum();
			WsdAppSeq appSeq = mMCChnl.toAppSeq();
				
			long l = (new Date()).getTime();
			// The MessageID comes from the current time in milliseconds. At l = 1000 the UUID
			// halves are 1000 and 1100, so messages built in the same millisecond share an id.
			msg.mHeader = new WsdHeader("http://schemas.xmlsoap.org/ws/2005/04/discovery/Hello",null,null,appSeq,new UUID(l,100+l));
			msg.mMsgtype = WsdMsg.HELLO_TYPE;
			
			try {
				// These are the WS-Discovery multicast group and port. If the lookup throws,
				// mSockAddr stays unset.
				InetAddress address = InetAddress.getByName(WsdMsg.MULTICAST_IP);
				msg.mSockAddr = new InetSocketAddress(address, WsdMsg.MULTICAST_PORT);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			String tmp = qi.getmType();
			if(tmp!= null && !tmp.equals("")){
				// Types and scopes are separated by spaces. Consecutive spaces produce empty
				// entries, which are added as they are.
				String[] types = tmp.split(" ");
				for(int i = 0 ; i<types.length; i++)
				  msg.addType(types[i]);
			}

			tmp = qi.getmSScope();
			if(tmp!= null && !tmp.equals("")){
				String[] scopes = tmp.split(" ");
				for(int i = 0 ; i< scopes.length; i++)
				 msg.addScope("http://schemas.xmlsoap.org/ws/2005/04/discovery/rfc2396", scopes[i]);			
			}
				
			//Xaddr define
			tmp = qi.getmXaddr();
			// A Hello needs both an XAddr and an endpoint. If either is missing, or the XAddr is
			// not a valid URL, nothing is sent.
			if(tmp != null && !tmp.equals("")){
				URL xaddr=null;
					try {
						xaddr = new URL(tmp);
					} catch (MalformedURLException e) {
						Log.e(Wsdsrv.TAG, "mPublish error:"+e.getMessage());
						return ;
					}
					msg.setmXAddr(xaddr);
				}
			else{
				Log.e(Wsdsrv.TAG, "lost a xaddr in hello !!");
				return ;
				}
			
			//Endpoint define
			tmp = qi.getmEndp();
			if(tmp != null && !tmp.equals("")){
				
					// The endpoint must be in UUID form. Otherwise UUID.fromString throws
					// IllegalArgumentException, which is not caught here.
					UUID uuid = UUID.fromString(qi.getmEndp());
					Log.i(Wsdsrv.TAG, "publish service at endp="+qi.getmEndp());
					WsdEndpointType endp = new WsdEndpointType(uuid);
					msg.setmEndp(endp);
			}
			else{
				Log.e(Wsdsrv.TAG, "lost a endpoint in hello !!");
				return ;
			}

			msg.setmMetaVer(WsdMsg.mMetaVer);
			
			mPort.sendWsdMsg(msg);
			
			Log.i(Wsdsrv.TAG, "send hello msg!");
		}
    	
    };
    
    public Fsm.Action mProbe = new Fsm.Action(){
		public void func(FsmEvent event) {
		
			
			QueryInfo qi = (QueryInfo) event.getPara();
			/**
			 * build a Probe message from QueryInfo
			 * get a AppSeq from the Multicast channel 
			 */
			WsdProbeMsg msg = new WsdProbeMsg();
			mMCChnl.incMsgNum();
			WsdAppSeq appseq = mMCChnl.toAppSeq();
			
			long l = (new Date()).getTime();
			msg.mHeader = new WsdHeader("http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe",null,null,appseq,new UUID(l,100+l));
			msg.mMsgtype = WsdMsg.PROBE_TYPE;
			
			String tmp = qi.getmType();
			if(tmp!=null && !tmp.equals("")){
				String[] types = tmp.split(" ");
				for(int i = 0 ; i<types.length; i++)
				{msg.addType(types[i]);}
			}
			
			tmp = qi.getmSScope();
			if(tmp!= null && !tmp.equals("")){
				String[] scopes = tmp.split(" ");
				for(int i = 0 ; i< scopes.length; i++)
					msg.addScope("http://schemas.xmlsoap.org/ws/2005/04/discovery/rfc2396", scopes[i]);
			}
			
			try {
				InetAddress address = InetAddress.getByName(WsdMsg.MULTICAST_IP);
				msg.mSockAddr = new InetSocketAddress(address, WsdMsg.MULTICAST_PORT);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			mPort.sendWsdMsg(msg);
			
			// mProbeSent is kept so that isGoodPM can relate incoming matches to this probe.
			mProbeSent = msg;//keep the sent Probe 
			
			// This opens a 20 s window for collecting probe matches. Its timeout runs mPMTimeout
			// while the state is ST_WAIT4PM.
			startTimer(PROBE_TIMEOUT);
		}
    };
    
    public Fsm.Action mRecvPM = new Fsm.Action(){
		public void func(FsmEvent event) {
		
			
			WsdMsg msg = (WsdMsg) event.getPara();
			if(msg ==null)
				{Log.i(Wsdsrv.TAG,"time out ! no Probe Message");
				return ;
				}
			if(msg.mMsgtype == WsdMsg.PMES_TYPE)
			{WsdPMMsg pmmsg = (WsdPMMsg) msg;

			UUID relate = pmmsg.mHeader.getRelate();
			
			// Only a match whose RelatesTo equals the MessageID of the last Probe sent is kept. A
			// newer query replaces mProbeSent, so matches to older probes are dropped.
			boolean goodPM = isGoodPM(relate);
			if(goodPM==false)//Drop the PM if It's not the relative
			{
				Log.i(Wsdsrv.TAG,"discard a Probe Match");
				return;
			}
			
			
			LinkedList<WsdPMType> pms = pmmsg.getPMs();
			
			Iterator<WsdPMType> it = pms.iterator();
			while(it.hasNext())
			{
				
				WsdPMType pmtype = it.next();
				
				
				UUID endp = pmtype.getmEndp().getEndpoint();
				
				//open a unicast channel to the remote endpoint, at the address the match came from
				WsdChannel chnl = new WsdChannel(endp,mInstanceId);
				chnl.setSocket(pmmsg.mSockAddr);
				mUCChnl.add(chnl);
				// Matches that already carry an XAddr go to the listener at once with cancel 0.
				// The rest wait in mPendingPM until a Resolve fills them in.
				if(pmtype.getmXaddrs()!= null)//XAddr is available in PM
				{
					mWsdFsmTrigger.getService(pmtype, 0);
				}
				else//XAddr is not here, need Reolve Request
				mPendingPM.add(pmtype);
			}

			}
			else 
			{
				//error Message
				Log.i(Wsdsrv.TAG, "mRecvPM receives a bad type message");
			}
		}
    };
	
    public Fsm.Action mPMTimeout = new Fsm.Action(){
		public void func(FsmEvent event) {
		

			/**
			 * PM timeout, check whether pendingPM is empty 
			 */
			Iterator<WsdPMType> it = mPendingPM.iterator();
			// Pending matches without an endpoint are skipped. If none has one, the query ends
			// instead of resolving.
			LinkedList<UUID> endpset = new LinkedList<UUID>();
			
			while(it.hasNext())
			{
				WsdPMType pm = it.next();
				WsdEndpointType tmp = pm.getmEndp();
				if(tmp != null)
				{
					UUID endp = tmp.getEndpoint();
					endpset.add(endp);
				}			
			}
			
			/**
			 * there is PM to be resolved
			 */
			if( !endpset.isEmpty()){
				// In ST_WAIT4PM the table runs mResolve on this event and moves to ST_WAIT4RM.
				FsmEvent ev = new FsmEvent(WsdEventID.EV_RESOLVE_REQ, endpset);			
				mFsm.fsmInput(ev);
			}
			else{
				/**
				 * no PM need to be resolved
				 */
				
				FsmEvent ev = new FsmEvent(WsdEventID.EV_QUERY_OVER, null);
				mFsm.fsmInput(ev);
				// The listener is told only after the FSM has been given EV_QUERY_OVER, which
				// moves ST_WAIT4PM back to ST_IDLE.
				onQueryOver();
			}
		}
    };
	
	public Fsm.Action mResolve = new Fsm.Action(){
		public void func(FsmEvent event) {
		

			@SuppressWarnings("unchecked")
			LinkedList<UUID> endpset = (LinkedList<UUID>) event.getPara();
			Iterator<UUID> it = endpset.iterator();
			
			//create a Resolve message
			//and send it out
			while(it.hasNext())
			{
				UUID endp = it.next();
				
				WsdResolveMsg msg = new WsdResolveMsg();
				msg.mHeader = new WsdHeader();
				
				// The channel is the one mRecvPM opened for this endpoint. If any endpoint has no
				// channel, the method returns at once: later endpoints get no Resolve and RM_TIMEOUT
				// is not started.
				WsdChannel chnl = getChannelByEndp(endp, mUCChnl);
				if(chnl ==null) 
					{Log.e(Wsdsrv.TAG, "can not get channel responding to ednp="+endp.toString());
					return ;
					}else chnl.incMsgNum();
				
				msg.mHeader.setAction("http://schemas.xmlsoap.org/ws/2005/04/discovery/Resolve");
				msg.mHeader.setmTo("urn:schemas-xmlsoap-org:ws:2005:04:discovery");
				msg.mHeader.setAppSeq(chnl.toAppSeq());
				long l = (new Date()).getTime();
				msg.mHeader.setMsgID(new UUID(l,100+l));
				
				WsdEndpointType wsdend = new WsdEndpointType(endp);
				msg.setmEndp(wsdend);
				msg.mSockAddr = chnl.mSocket;
				msg.mMsgtype = WsdMsg.RESOLVE_TYPE;
				
				mPort.sendWsdMsg(msg);
				
				// Each Resolve sent is kept so that isGoodRM can accept only matches related to
				// it.
				mResolveSent.add(msg);
				
				
				
			}		
			// One timer covers every Resolve in the batch. When it fires in ST_WAIT4RM, the query
			// is closed.
			startTimer(RM_TIMEOUT);
		}
	};
    
    public Fsm.Action mRecvRM = new Fsm.Action(){
		public void func(FsmEvent event) {
		
			WsdMsg msg = (WsdMsg) event.getPara();
			
			if (msg.mMsgtype!= WsdMsg.RMES_TYPE){
				
				/**
				 * put an error message here
				 */
				Log.e(Wsdsrv.TAG, "mRecvRM get a bad type message!!");
				return ;
				}
			    
			
			/**
			 * receive a RM
			 * configure the XAddr to the PMType
			 */
				WsdRMMsg rmmsg = (WsdRMMsg)msg;
				UUID relate = rmmsg.mHeader.getRelate();
				
				/**
				 * only receive the resolve whose action is the match
				 */
				
				if(!isGoodRM(relate)){
					Log.i(Wsdsrv.TAG,"discard a Resolve match");
					return;
				}
				
				WsdEndpointType endp = rmmsg.getmMatches().getmEndp();
				// The pending match is found by endpoint equality. Once it has its XAddr it leaves
				// mPendingPM and goes to the listener like the others, and if no match is found the
				// reply is ignored.
				WsdPMType pm = getPMByEndp(endp);
				if(pm != null)
				{
					URL xaddr = rmmsg.getmMatches().getmXaddrs();
					assert(xaddr != null);					
					pm.setmXaddrs(xaddr);//put the xaddr in pm
					mPendingPM.remove(pm);
					mWsdFsmTrigger.getService(pm, 0);
				}
			
		}
    };

	public Fsm.Action mPmPending = new Fsm.Action(){//IDLE->PmPending

		public void func(FsmEvent event) {
		
			WsdMsg msg = (WsdMsg) event.getPara();
			
			if(msg.mMsgtype == WsdMsg.PROBE_TYPE)//Probe
				{mProbeRecv = (WsdProbeMsg) msg;
				
				// A channel for an incoming probe has no endpoint and is keyed only by the
				// sender's socket address. mSendPM later finds it by that address.
				WsdChannel chnl =  new WsdChannel(null,mInstanceId);
			
				if(msg.mSockAddr==null)
					{Log.e(Wsdsrv.TAG,"get a bad Probe without socketaddr!");
					}
				else 
					{chnl.setSocket(msg.mSockAddr);
					mUCChnl.add(chnl);
					}
				
				startTimer(PM_TIMEOUT);//Just for collecting all probe messages and send only one PM
				return ;
				}
			else
				{Log.e(Wsdsrv.TAG,"mPmPending get a bad type message!!"+msg.getName());
				return ;
				}

		}
		
	};
	
	public Fsm.Action mSendPM = new Fsm.Action(){//PmPending->Idle

		public void func(FsmEvent event) {
			
			// A null result means no local service matches, so no reply is sent.
			LinkedList<WsdPMType> pms = mWsdFsmTrigger.askLocalService(mProbeRecv);
			
			if(pms != null){
				
				Log.i(Wsdsrv.TAG, "find a local service matching the probe");
				
				/**
				 * there is a node service matching the probe
				 * create a Probe Match message
				 */
				
				WsdPMMsg pmmsg = new WsdPMMsg();
				pmmsg.mHeader = new WsdHeader();
				pmmsg.mMsgtype = WsdMsg.PMES_TYPE;
				 
				// The reply is unicast to the prober through the channel made in mPmPending, and
				// it relates to the probe's MessageID.
				WsdChannel chnl = getChannelBySocketAddr(mProbeRecv.mSockAddr,mUCChnl);
				if(chnl == null) 
				{
					Log.e(Wsdsrv.TAG, "can not find the channel responding to sockaddr:"+mProbeRecv.mSockAddr);
					
					mProbeRecv = null;
					FsmEvent ev = new FsmEvent(WsdEventID.EV_JUMP_NEXT, null);
					mFsm.fsmInput(ev);
					return ;
				}else chnl.incMsgNum();
				
				pmmsg.mHeader.setAction("http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches");
				
				//set endp MessageId
				long l = (new Date()).getTime();
				pmmsg.mHeader.setMsgID(new UUID(l,100+l));
				
				//AppSeq	
				pmmsg.mHeader.setAppSeq(chnl.toAppSeq());
				
				//related
				pmmsg.mHeader.setRelative(mProbeRecv.mHeader.getMsgID());
				
				pmmsg.mSockAddr = mProbeRecv.mSockAddr;

				pmmsg.setPMs(pms);
				
				mPort.sendWsdMsg(pmmsg);
				
				Log.i(Wsdsrv.TAG,"mSendPM send a probe match message");
				
			}
			// Both paths clear mProbeRecv and send EV_JUMP_NEXT, which the table uses to go from
			// ST_SENDPM to ST_IDLE.
			mProbeRecv = null;
			FsmEvent ev = new FsmEvent(WsdEventID.EV_JUMP_NEXT, null);
			mFsm.fsmInput(ev);
			return ;

		}
		
	};
	
	public Fsm.Action mRecvHello = new Fsm.Action(){

		public void func(FsmEvent event) {
			
			/**
			 * if a Hello packet arrives in idle, start a timer,
			 * and cache every new hello
			 */
			
		WsdMsg msg = (WsdMsg) event.getPara();
			
			if(msg.mMsgtype == WsdMsg.HELLO_TYPE)
			{
				// The 5 s window starts only on the first Hello, in ST_IDLE. Later hellos in
				// ST_HELLO_PENDING do not extend it.
				if(mFsm.getCurrState().equals(WsdStateID.ST_IDLE))
				startTimer(HELLO_TIMEOUT);				
				
				WsdHelloMsg hello = (WsdHelloMsg)msg;
				
				// Duplicates are found with WsdHelloMsg.equals, so the cache holds each Hello at
				// most once.
				for(int i = 0;i< mHelloCache.size();i++)
				{
					if (hello.equals(mHelloCache.get(i)))
						{Log.i(Wsdsrv.TAG, "discard redundant hello!");
						return ;}
				}	
				
				mHelloCache.add(hello);
			}
			else
			{
				/**
				 * a bad message
				 */
				Log.e(Wsdsrv.TAG, "mRecvHello get a bad type message");
				Log.e(Wsdsrv.TAG,"the type is "+msg.getName());
				// In both Hello-handling states, EV_ROLLBACK returns the FSM to ST_IDLE.
				FsmEvent ev = new FsmEvent(WsdEventID.EV_ROLLBACK, null);
				mFsm.fsmInput(ev);
				return ;
			}
				return;
		}
		
	};
	
	public Fsm.Action mGetHelloes = new Fsm.Action(){

		public void func(FsmEvent event) {

			// Every Hello cached since the window opened is turned into a WsdPMType and reported,
			// and the cache is emptied for the next window.
			for(int k = 0;k< mHelloCache.size();k++)
			{
				WsdPMType pm = new WsdPMType();
				WsdHelloMsg hello = mHelloCache.get(k);				
				//set PMtype
				//set Endp
				pm.setmEndp(hello.getmEndp());
				//set XAddr
				pm.setmXaddrs(hello.getmXAddr());
				//set scopes
					pm.setmScope(hello.getmScope());
				//set Types
				pm.setmType(hello.getmTypes());

				pm.setmMetaVer(hello.getmMetaVer());
				Log.i(Wsdsrv.TAG, "report remote service!");
				mWsdFsmTrigger.reportService(pm);
			}
			mHelloCache.clear();


		}

	};
	
	public Fsm.Action mRMTimeout = new Fsm.Action(){//Wait4RM->IDLE

		public void func(FsmEvent event) {

			
			/**
			 * the rm is over time, so cancel the query
			 */
			onQueryOver();
			// After a resolve timeout, unresolved matches and sent Resolves are dropped, so a late
			// reply is no longer accepted.
			mPendingPM.clear();
			mResolveSent.clear();
		}
		
	};
	
	public Fsm.Action mDone = new Fsm.Action(){
		public void func(FsmEvent event) {
		

		}
		
	};
	
	public Fsm.Action mFault = new Fsm.Action(){
		public void func(FsmEvent event) {
		
			onError("error in fsm ...");
		}
		
	};
    
	public Fsm.Action mQueryDone = new Fsm.Action(){
		public void func(FsmEvent event) {
		

		}
		
	};
    
	private class WsdChannel {
        private UUID mChnlId;
        private UUID mRmtEndPoint;
        private InetSocketAddress mSocket;

        private int mMsgNum;

        private long mInstId;

        private UUID mSequence;

		public WsdChannel(UUID endpoint, long instid)
		{
		    long l = (new Date()).getTime();
                    mRmtEndPoint = endpoint;
                    // The ids are derived from the current time l. At l = 1000 the channel id
                    // halves are (1000, 3000) and the sequence halves are (1020, 1000).
                    setmChnlId(new UUID(l, 2000+l));
                    setmInstId(instid);
                    setmMsgNum(0);
                    mSequence = new UUID(20+l, l);
                    
            }
        public boolean isMatchEndPoint(UUID end)
        {
        	// Channels created for incoming probes have a null endpoint and match no endpoint.
        	return end.equals(mRmtEndPoint);
        }
        
		public InetSocketAddress getSocket() {
			return mSocket;
		}
		
		public void setSocket(InetSocketAddress socket) {
			this.mSocket = socket;
		}
		
		public void setmChnlId(UUID mChnlId) {
			this.mChnlId = mChnlId;
		}
		
        public UUID getmChnlId() {
			return mChnlId;
		}

		public void setmMsgNum(int mMsgNum) {
			this.mMsgNum = mMsgNum;
		}
		public void incMsgNum() {
			this.mMsgNum ++;
		}
		public int getmMsgNum() {
			return mMsgNum;
		}
		
		public void setmInstId(long mInstId) {
			this.mInstId = mInstId;
		}
		
		public long getmInstId() {
			return mInstId;
		}
		
		public void setmSequence(UUID mSequence) {
			this.mSequence = mSequence;
		}

		public UUID getmSequence() {
			return mSequence;
		}
			
                    
		/**
		 * The AppSequence combines the instance id, the channel sequence and the current message
		 * number. Callers increment the number first.
		 */
		public WsdAppSeq toAppSeq(){
			return new WsdAppSeq(mInstId, mSequence, mMsgNum);
		}		
	}
	
	private class WsdMCChannel {
        private UUID mChnlId;
        private int mMsgNum = 0;

        private long mInstId;

        private UUID mSequence;

		public WsdMCChannel(long instid)
		{
		    long l = (new Date()).getTime();
                    
                    // With l = 1000 the multicast channel id is (1000, 11000) and its sequence is
                    // (1010, 1000).
                    setmChnlId(new UUID(l, 10000+l));
                    setmInstId(instid);
                    setmMsgNum(0);
                    mSequence = new UUID(10+l, l);
                    
            }

        public void setmChnlId(UUID mChnlId) {
                this.mChnlId = mChnlId;
        }
        public UUID getmChnlId() {
                return mChnlId;
        }

                public void setmMsgNum(int mMsgNum) {
                        this.mMsgNum = mMsgNum;
                }
                public int getmMsgNum() {
                        return mMsgNum;
                }
		public void incMsgNum() {
			this.mMsgNum ++;
		}
                public void setmInstId(long mInstId) {
                        this.mInstId = mInstId;
                }
                public long getmInstId() {
                        return mInstId;
                }

                public void setmSequence(UUID mSequence) {
                        this.mSequence = mSequence;
                }
                public UUID getmSequence() {
                        return mSequence;
                }
                public WsdAppSeq toAppSeq(){
                        return new WsdAppSeq(mInstId, mSequence, mMsgNum);
                }

	}
	
	public boolean isGoodPM(UUID relate) {
		return mProbeSent.mHeader.getMsgID().equals(relate);
	}
	
	/**
	 * This is true when any kept Resolve has a MessageID equal to relate, the RelatesTo of the
	 * match. It is false for an empty list.
	 */
	public boolean isGoodRM(UUID relate) {
		Iterator<WsdResolveMsg> it = mResolveSent.iterator();
		while(it.hasNext())
		{ WsdResolveMsg msg = it.next();
		
			if(msg.mHeader.getMsgID().equals(relate))
			return true;	
		}
		return false;
	}
	
	public void onError(String err) {
		Log.i(Wsdsrv.TAG,err);
		if(mWsdFsmTrigger !=null)
		this.mWsdFsmTrigger.FsmStatus(err);
	}
	
	public void onQueryOver() {
		Log.i(Wsdsrv.TAG,"Complete a query action");
		if(mWsdFsmTrigger!=null)
		this.mWsdFsmTrigger.queryOver();
	}		
    
	public WsdChannel getChannelByEndp(UUID endp, List<WsdChannel> chnls)
	{
	    Iterator<WsdChannel> i = chnls.iterator();
	    while(i.hasNext()){
	            WsdChannel chnl = i.next();
	            if(chnl.isMatchEndPoint(endp)) {
	                    return chnl;
	            }
	    }

	    return null;
	}
	
	public WsdChannel getChannelBySocketAddr(InetSocketAddress addr, List<WsdChannel> chnls)
	{
	    Iterator<WsdChannel> i = chnls.iterator();
	    while(i.hasNext()){
	            WsdChannel chnl = i.next();
	            // The search stops at the first channel without a socket and returns null, even if
	            // a later channel matches. Every channel is opened with the sender's socket.
	            if(chnl.getSocket() == null)
	            {
	            	Log.e(Wsdsrv.TAG, "a bad chnl in WsdChannel set");
	            	return null;
	            }
	            if(chnl.getSocket().equals(addr)) {
	                    return chnl;
	            }
	    }

	    return null;
	}
			
	public WsdPMType getPMByEndp(WsdEndpointType endp){
		
		Iterator<WsdPMType> i = mPendingPM.iterator();
        while(i.hasNext()){
                WsdPMType pm = i.next();
                if(pm.getmEndp().equals(endp.getEndpoint())) {
                        return pm;
                }
        }
        return null;
	}
	
	/**
	 * This feeds any event and parameter into the FSM. What runs depends on the current state and
	 * the transition table.
	 */
	public void eventInd(WsdEventID evid, Object para){
		FsmEvent ev = new FsmEvent(evid, para);
		mFsm.fsmInput(ev);
	}
	
	//timer
	public void startTimer(int msec){
		
		Log.i(Wsdsrv.TAG,"start timer");
		
		// Each call creates its own Timer, which fires once after msec milliseconds.
		Timer timer = new Timer();
		
		TimerTask mTimerTask = new TimerTask() {
			public void run() {
				Log.i(Wsdsrv.TAG,"timertask enters");
				if (mFsm ==null){				
					Log.e(Wsdsrv.TAG,"oh, Fsm does not exist!!, timer task can not run");
					return ;
				}
				
			   	// The TimerTask itself is the event parameter. What a timeout does depends on the
			   	// state: ST_WAIT4PM runs mPMTimeout, ST_PM_PENDING runs mSendPM, ST_HELLO_PENDING
			   	// runs mGetHelloes and ST_WAIT4RM runs mRMTimeout.
			   	FsmEvent ev = new FsmEvent(WsdEventID.EV_TIMEOUT, this);				
				mFsm.fsmInput(ev);
				Log.i(Wsdsrv.TAG,"timertask leave");
				return ;
			}
		};
		timer.schedule(mTimerTask, msec);
		return ;	
	}
	
	public LinkedList<WsdHelloMsg> getmHelloCache() {
		return mHelloCache;
	}
	
	//state transition table: (state, event, action, next state)
	private FsmEventState WsdEvtStArray[] = {
			//Uninit->Idle
			//give the initialization of WsdFsm
   	 	    new FsmEventState(WsdStateID.ST_UNINIT, WsdEventID.EV_FSM_INIT_OK, null, WsdStateID.ST_IDLE),
   	 	    //start a query or handle an incoming probe
   	 	    new FsmEventState(WsdStateID.ST_IDLE,  WsdEventID.EV_QUERY_REQ, mProbe, WsdStateID.ST_WAIT4PM),
   	 	    new FsmEventState(WsdStateID.ST_IDLE,  WsdEventID.EV_PROBE_IND, this.mPmPending, WsdStateID.ST_PM_PENDING),
   	 	    new FsmEventState(WsdStateID.ST_PM_PENDING, WsdEventID.EV_TIMEOUT, this.mSendPM, WsdStateID.ST_SENDPM),
   	 	    new FsmEventState(WsdStateID.ST_PM_PENDING, WsdEventID.EV_ROLLBACK, null, WsdStateID.ST_IDLE),
   	 	    new FsmEventState(WsdStateID.ST_SENDPM, WsdEventID.EV_JUMP_NEXT, null, WsdStateID.ST_IDLE),
   	 	    //inner Fault proceed
   	 	    new FsmEventState(WsdStateID.ST_IDLE,  WsdEventID.EV_SOAP_ERR, this.mFault, WsdStateID.ST_UNINIT),
   	 	    new FsmEventState(WsdStateID.ST_IDLE,  WsdEventID.EV_INNER_ERR, this.mFault, WsdStateID.ST_IDLE),
   	 	    //publish stays in idle
   	 	    //if idle and get a Hello,go to Pending Hello
   	 	    //if hello_pending times out, report the cached hellos and go back to idle
   	 	    new FsmEventState(WsdStateID.ST_IDLE,  WsdEventID.EV_PUBLISH_REQ, this.mPublish, WsdStateID.ST_IDLE),
			new FsmEventState(WsdStateID.ST_IDLE,  WsdEventID.EV_HELLO_IND, this.mRecvHello, WsdStateID.ST_HELLO_PENDING),
			new FsmEventState(WsdStateID.ST_HELLO_PENDING, WsdEventID.EV_HELLO_IND, this.mRecvHello, WsdStateID.ST_HELLO_PENDING),
			new FsmEventState(WsdStateID.ST_HELLO_PENDING, WsdEventID.EV_TIMEOUT, this.mGetHelloes, WsdStateID.ST_IDLE),
			new FsmEventState(WsdStateID.ST_HELLO_PENDING, WsdEventID.EV_ROLLBACK, null, WsdStateID.ST_IDLE),
   	 	    //in PM wait state
    			new FsmEventState(WsdStateID.ST_WAIT4PM, WsdEventID.EV_PM_IND, this.mRecvPM, WsdStateID.ST_WAIT4PM),
    			new FsmEventState(WsdStateID.ST_WAIT4PM, WsdEventID.EV_TIMEOUT, this.mPMTimeout, WsdStateID.ST_WAIT4PM),
				new FsmEventState(WsdStateID.ST_WAIT4PM, WsdEventID.EV_RESOLVE_REQ, this.mResolve, WsdStateID.ST_WAIT4RM),				
    			new FsmEventState(WsdStateID.ST_WAIT4PM, WsdEventID.EV_INNER_ERR, this.mFault, WsdStateID.ST_IDLE),
    			new FsmEventState(WsdStateID.ST_WAIT4PM, WsdEventID.EV_SOAP_ERR, this.mFault, WsdStateID.ST_IDLE),
				new FsmEventState(WsdStateID.ST_WAIT4PM, WsdEventID.EV_QUERY_OVER, null, WsdStateID.ST_IDLE),
		    //Query Action Wait RM
    			new FsmEventState(WsdStateID.ST_WAIT4RM, WsdEventID.EV_RESOLVE_REQ, this.mResolve, WsdStateID.ST_WAIT4RM),
				new FsmEventState(WsdStateID.ST_WAIT4RM, WsdEventID.EV_RM_IND, this.mRecvRM, WsdStateID.ST_WAIT4RM),
	    			new FsmEventState(WsdStateID.ST_WAIT4RM, WsdEventID.EV_TIMEOUT, this.mRMTimeout, WsdStateID.ST_IDLE),
	    			new FsmEventState(WsdStateID.ST_WAIT4RM, WsdEventID.EV_SOAP_ERR, this.mFault, WsdStateID.ST_IDLE),
};
	
    /**
     * Java runs field initializers in source order, so the action fields above are already set
     * when WsdEvtStArray is built, and the table exists before this line. Moving the table or mFsm
     * above the actions would put null actions into the table.
     */
    private Fsm mFsm = new Fsm(WsdEvtStArray);	//state machine of WSD
}
