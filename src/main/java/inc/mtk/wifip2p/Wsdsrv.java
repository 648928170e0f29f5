/*
 * Runs as a bound Android service through which clients join as numbered users, each driving its
 * own WsdFsm to publish local services and query remote ones. A client must call usrJoin first and
 * pass the returned id to publish, query, getQueryResult and usrLeave. Published services go into
 * one list shared by all users, which every user's state machine searches when a probe arrives.
 * Found remote services go into one shared list and also into a per-user result queue. Broadcasts
 * tagged with the user id tell clients when to call getQueryResult or syncServices.
 */
package inc.mtk.wifip2p;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public class Wsdsrv extends Service {
	public static String TAG = "Wsdsrv";
	private LinkedList<WsdUsr> mUsrSet = null;
	private LinkedList<WsdPMType> mRmtServices = null;
	private LinkedList<LocalService> mLocalService = null;
	private int[] mIdSet = null;
	private int mBaseId = 0;
	public static final String ACTION_NEW_SERVICE_IND="WSD_NEW_SERVICE_IND";
	public static final String ACTION_GET_SERVICE="WSD_GET_SERVICE";
	public static final String EXTDATA_GET_SERVICE="WSD_GET_SERVICE_EXTRA";
	public static final String ACTION_PUBLISH_OVER="WSD_PUBLISH_OVER";
	public static final String EXTDATA_PUBLISH_OVER="WSD_PUBLIC_OVER_EXTRA";
	public static final String ACTION_QUERY_OVER="WSD_QUERY_OVER";
	public static final String EXTDATA_QUERY_OVER="WSD_QUERY_OVER_EXTRA";

	/**
	 * One joined client: owns a WsdFsm, its listener and a FIFO queue of query results; mStop
	 * keeps start and stop idempotent.
	 */
	class WsdUsr {
		private int mUsrId = 0;
		private WsdFsm mFsmInst = null;
		private boolean mStop = true;
		private String mStatus = "";

		private LinkedList<QueryResults> mResultList;

		public WsdUsr(int id) {
			Log.i(TAG,"WsdUsr contrauctor --");
			
			mResultList = new LinkedList<QueryResults>();
			mFsmInst = new WsdFsm();
			mUsrId = id;
			mStop = true;
			
		}

		public int getmUsrId() {
			return mUsrId;
		}

		public WsdFsm getmFsmInst() {
			return mFsmInst;
		}
		
		/**
		 * The listener is registered before turnOn so no state machine callback is lost. The
		 * result of turnOn is passed back, and usrJoin drops the user when it is false.
		 */
		public boolean start() {
			Log.i(TAG,String.format("start usr id=%d", mUsrId));
			if (mStop) {
				mStop = false;
				mFsmInst.registerListener(mListener);
				return mFsmInst.turnOn();
			} else {
				Log.i(TAG,"wsd is running! start ok");
				return true;
			}
		}

		/**
		 * Unregisters the listener after turnOff and clears queued results, so a restarted user
		 * never sees results from an earlier run.
		 */
		public void stop() {
			
			if (mStop) {
				Log.i(TAG,"wsd stoped! stop ok");
			} else {
				mStop = true;
				mFsmInst.turnOff();
				mFsmInst.registerListener(null);
				mResultList.clear();
			}
		}

		private WsdFsm.WsdFsmListener mListener = new WsdFsm.WsdFsmListener() {

			@Override
			public void getService(WsdPMType pm,int seqId) {
				QueryResults result = new QueryResults();
				if (pm == null) {
					result.setSoapFault("query fail");
				} else {
					QueryInfo qi = buildQueryInfo(pm);
					result.setResult(qi);
					mResultList.add(result);
					mRmtServices.add(pm);
					//send broadcast
					Intent intent = new Intent(ACTION_GET_SERVICE);
					intent.putExtra(EXTDATA_GET_SERVICE, mUsrId);
					sendBroadcast(intent);
					Log.e(TAG, "Send broadcast: "+ACTION_GET_SERVICE);
				}
			}
			@Override
			public void publishOver(int seqId) {
				Intent intent = new Intent(ACTION_PUBLISH_OVER);
				intent.putExtra(EXTDATA_PUBLISH_OVER, mUsrId);
				sendBroadcast(intent);
				Log.e(TAG, "Send broadcast: "+ACTION_PUBLISH_OVER);
			}

			@Override
			public void FsmStatus(String status) {
				mStatus = status;
			}

			@Override
			public void queryOver() {
		
				Intent intent = new Intent(ACTION_QUERY_OVER);
				intent.putExtra(EXTDATA_QUERY_OVER, mUsrId);
				sendBroadcast(intent);
				Log.e(TAG, "Send broadcast: "+ACTION_QUERY_OVER);
			}

			@Override
			public LinkedList<WsdPMType> askLocalService(WsdProbeMsg pb) {
		
				LinkedList<WsdPMType> pmTypes = new LinkedList<WsdPMType>();
				int counter = 0;
				Iterator<LocalService> it = mLocalService.iterator();
				while (it.hasNext()) {
					LocalService srv = it.next();
					WsdPMType pm = srv.getmPM();
					if (pm.isMatch(pb)) {
						counter++;
						pmTypes.add(pm);
					}
				}
				return (counter > 0) ? pmTypes : null;
			}

			@Override
			public void reportService(WsdPMType pm) {
				mRmtServices.add(pm);
				Log.i(TAG, "add a rmt-service into mRmtServices");
				//send Broadcast
				Intent intent = new Intent(ACTION_NEW_SERVICE_IND);
				sendBroadcast(intent);
				Log.e(TAG, "Send broadcast: "+ACTION_GET_SERVICE);
			}

		};

		/**
		 * Pops the oldest result, or null when empty, so each result is handed out once.
		 */
		public QueryResults getQueryResult() {
			return mResultList.isEmpty() ? null : mResultList.removeFirst();
		}

		public String getStatus() {
			return mStatus;
		}
		public void query(QueryInfo qi) {
			 mFsmInst.startQuery(qi);
		}
		public void publish(QueryInfo qi) {
			 mFsmInst.startPublish(qi);
		}
		
	};
	

	private final IWsdsrv.Stub mIWsd = new IWsdsrv.Stub() {

		@Override
		public void turnOn() throws RemoteException {
			
		}

		@Override
		public void turnOff() {
			
		}

		@Override
		public QueryInfo getQueryResult(int usrId) {
			QueryInfo ret = null;
			QueryResults result = null;
			
			Iterator<WsdUsr> it = mUsrSet.iterator();
			while (it.hasNext()) {
				WsdUsr usr = it.next();
				if(usr.getmUsrId()!=usrId) continue;
				result = usr.getQueryResult();
				if (result != null) {
					ret = result.getQueryInfo();
					break;
				}
			}
			return ret;
		}

		@Override
		public int getStatus(int usrId) throws RemoteException {
			Log.i(TAG, "getStatus");
			return 0;
		}

		@Override
		public String errDesc() throws RemoteException {
			Log.i(TAG, "errDesc");
			return null;
		}

		@Override
		public int publish(QueryInfo qi, int usrId) throws RemoteException {
			int retid = 0;
			Iterator<WsdUsr> it = mUsrSet.iterator();
			while (it.hasNext()) {
				WsdUsr usr = it.next();
				if(usr.getmUsrId()!=usrId) continue;
				
				WsdPMType msg = buildLocalService(qi);
				Log.i(TAG, "record local service ok!");
				LocalService srv = new LocalService();
				mBaseId++;
				srv.setmId(mBaseId);
				srv.setmPM(msg);
				srv.setmOwner(usrId);
				mLocalService.add(srv);
				usr.publish(qi);
				retid = mBaseId;
				break;
			}
			return retid;

		}

		@Override
		public void query(QueryInfo qi, int usrId) throws RemoteException {
			Log.i(TAG, "query qi="+qi.getClass().toString()+"usrid="+Integer.toString(usrId));
		
			Iterator<WsdUsr> it = mUsrSet.iterator();
			while (it.hasNext()) {
				WsdUsr usr = it.next();
				if(usr.getmUsrId()==usrId) {
					usr.query(qi);
					return;
				}
			}
			Log.e(TAG, "query fail...");
		}

		@Override
		public int usrJoin() throws RemoteException {
			int id=0;
				
			// Slots run out after 100 users; getIdleUsrId then returns 0, and 0 is returned with no
			// user started. A user whose start fails is dropped and its slot freed, and 0 is returned.
			WsdUsr usr = new WsdUsr(getIdleUsrId());
			if(usr.getmUsrId() == 0) return id;
		 	mUsrSet.add(usr);
		 	
		 	if(!usr.start()) {
				Log.e(TAG,"start usr fail");
				mUsrSet.remove(usr);
				freeUsrId(usr.getmUsrId());
			}else {
		 		
				Log.i(TAG,"usrJoin return id="+Integer.toString(usr.getmUsrId()));
		 		id=usr.getmUsrId();
		 	}
			
			return id;
		}

		@Override
		public int usrLeave(int usrId) throws RemoteException {
			Log.i(TAG,"usrLeave id="+Integer.toString(usrId));
			
			Iterator<WsdUsr> it = mUsrSet.iterator();

			while (it.hasNext()) {
				WsdUsr usr = it.next();
				if (usr.getmUsrId() == usrId) {
					usr.stop();
					mUsrSet.remove(usr);
					freeUsrId(usrId);
					return 0;
				}
			}
			Log.e(TAG, "an Invalid usrId !");
			return -1;
		}

		@Override
		public int removeservice(int published, int usr) throws RemoteException {
			Iterator<LocalService> it = mLocalService.iterator();
			while (it.hasNext()) {
				LocalService srv = it.next();
				if ((srv.getmId() == published) && (srv.getmOwner() == usr)) {
					it.remove();
					return 0;
				}
			}
			return -1;
		}

		@Override
		public QueryInfo[] syncServices() throws RemoteException {

			int counter = mRmtServices.size();
			Log.i(TAG,String.format("sync %d Service", counter));
			QueryInfo []qis=new QueryInfo[counter];
			for(int idx=0;idx<counter;idx++) {
				WsdPMType pm = mRmtServices.get(idx);
				qis[idx] = buildQueryInfo(pm);
			}

			return qis;
		}


	};

	public Wsdsrv() {
		Log.i(TAG, "Wsdsrv contrauctor --");
	
		mUsrSet = new LinkedList<WsdUsr>();
		// Holds 100 user slots; a zero entry is free.
		mIdSet = new int[100];
		for (int id = 0; id < mIdSet.length; id++)
			mIdSet[id] = 0;
		mLocalService = new LinkedList<LocalService>();
		mRmtServices = new LinkedList<WsdPMType>();
		
		// Service ids start near the current time in seconds minus 1,000,000, cast to int, so ids
		// from one run are unlikely to repeat in the next.
		long tm = new Date().getTime() / 1000;
		mBaseId = (int) (tm - 1000000);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"onBind");
		if(mIWsd == null){
			 Log.e(TAG, "why mIWsd is null?");
		} else {
			Log.i(TAG,mIWsd.getInterfaceDescriptor());
		}
		return mIWsd;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG,"onUnbind");	
		return true;
	}
	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG,"onRebind");
	}

	@Override
	public void onCreate() {
		Log.i(TAG,"onCreate");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		Log.i(TAG,"onStartCommand ++");
	
		// START_STICKY asks the system to recreate the service after it is killed; all in-memory
		// users and services are lost then.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestory");
		super.onDestroy();
	}

	/**
	 * Joins types and scope URIs with single spaces, so types a and b give "a b". An empty or null
	 * type set leaves the QueryInfo type unset. The xaddr is stored as its URL string or null.
	 */
	public QueryInfo buildQueryInfo(WsdPMType pmtype) {

		QueryInfo qi = new QueryInfo();
		String s = "";

		assert (pmtype != null);
		if ((pmtype.getmType() != null) && (!pmtype.getmType().isEmpty())) {
			Iterator<String> its = pmtype.getmType().iterator();
			while (its.hasNext()) {
				s = s+its.next()+" ";
			}
			s = s.trim();
			qi.setmType(s);
		}
		
		WsdScopeType st = pmtype.getmScope();
		s = "";
		if (st != null) {
			Iterator<URI> it = st.getUriList().iterator();
			if (it != null) {
				while (it.hasNext()) {
					URI uri = it.next();
					s=s+uri.toString()+" ";
				}
				s = s.trim();
				qi.setmSScope(s);
			}
		}

		if (pmtype.getmXaddrs() != null) {
			Log.i(TAG,"buildQueryInfo set xaddr="+pmtype.getmXaddrs().toString());
		
			qi.setmXaddr(pmtype.getmXaddrs().toString());
		} else {
			qi.setmXaddr(null);
		}

		return qi;

	}

	/**
	 * Reverses buildQueryInfo by splitting on single spaces; the field values of the given
	 * QueryInfo must not be null only where they are read.
	 */
	public WsdPMType buildLocalService(QueryInfo qi) {

		WsdPMType pm = new WsdPMType();
		// A service without scopes gets an empty scope list, which no probe scope matches.
		pm.setmScope(new WsdScopeType());
		Log.i(TAG,"Wsdsrv.buildServiceRecord ");
		String arry[];
		if(qi.getmType()!=null) {
			arry = qi.getmType().split(" ");
			for(int idx=0;idx<arry.length;idx++) {
				Log.i(TAG,"local service add type="+arry[idx]);
				pm.getmType().add(arry[idx]);
			}
		}
		if(qi.getmSScope()!=null) {
			arry = qi.getmSScope().split(" ");
			WsdScopeType sc = new WsdScopeType();
			int i=0;
			for(i=0;i<arry.length;i++) {
				Log.i(TAG,"local service add scope="+arry[i]);
				try{
				// A token that is not a valid URI is logged and skipped, so one bad scope does not
				// reject the whole service.
				sc.addScope(new URI(arry[i]));
				}catch(URISyntaxException e) {
					Log.i(TAG,"a bad scopes: " + arry[i]);
				}
			}
			if(i!=0) pm.setmScope(sc);
		}
		
		// A malformed address is logged and the service is kept without an xaddr.
		if(qi.getmXaddr()!=null) {
			try{
			URL url = new URL(qi.getmXaddr());
			Log.i(TAG,"add local service at xaddr="+url.toString());
			
			pm.setmXaddrs(url);
			} catch(MalformedURLException e) {
				Log.i(TAG,"a bad XAddress: " + qi.getmXaddr());
			}
		}
	
		if(qi.getmEndp()!=null) {
			// The endpoint must be a UUID string, because UUID.fromString throws on any other
			// text.
			UUID uuid = UUID.fromString(qi.getmEndp());
			WsdEndpointType endp = new WsdEndpointType(uuid);
			Log.i(TAG,"add local at endp: " + qi.getmEndp());
			pm.setmEndp(endp);
		}
		pm.setmMetaVer(WsdMsg.mMetaVer);
		return pm;

	}

	// user ids are slot index + 1; 0 means no free slot
	public synchronized int getIdleUsrId() {

		for (int id = 0; id < mIdSet.length; id++)
			if (mIdSet[id] == 0) {
				mIdSet[id] = (id + 1);
				return id + 1;
			}
		return 0;
	}

	/**
	 * Ids outside 1 to 100, such as the 0 that means no slot, are ignored.
	 */
	public void freeUsrId(int id) {
		if ((id > 0) && (id <= mIdSet.length))
			mIdSet[id - 1] = 0;
	}

	/**
	 * Adds a fixed offset, then splits the sum into quotient and remainder by 10000. For msgid 0
	 * the sum is 926778, giving "urn:issn:92-6778". The remainder is not zero-padded, and null is
	 * returned if the URI cannot be parsed.
	 */
	public static URI msgIdToUri(int msgid) {
		URI uri = null;

		msgid += 926778;
		int pre = msgid / 10000;
		int append = msgid % 10000;

		String s = "urn:issn:" + Integer.toString(pre) + "-"
				+ Integer.toString(append);
		try {
			uri = new URI(s);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return uri;

	}

}
