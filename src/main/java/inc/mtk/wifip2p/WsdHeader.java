/*
 * Holds the addressing fields of one message header: message id, related id, action, app sequence
 * and the "to" value. Both constructors set "to" to the fixed discovery URN. UUID fields are read
 * and written as "urn:uuid:" strings, and the static urnToUUID/uuidToUrn pair is shared with
 * WsdEndpointType.
 */
package inc.mtk.wifip2p;

import java.net.URI;
import java.util.UUID;

class WsdHeader {
	private UUID 		mMsgID;
	
	private WsdAppSeq	mAppSeq;
	
	private UUID		mRelate;
	
	private String		mAction;
	private String		mTo;
	
	public void setRelative(UUID relate) {
		mRelate = relate;
	}
	
	public void setAction(String action) {
		mAction = action;
	}
	
	public void setMsgID(UUID msgid) {
		mMsgID = msgid;
	}
	
	public UUID getRelate() {
		return mRelate;
	}
	
	WsdHeader(String action, UUID relative, URI to, WsdAppSeq seq, UUID msgid) {
		mAppSeq = seq;
		mAction = action;
		mRelate = relative;
		mMsgID = msgid;
		
		setmTo("urn:schemas-xmlsoap-org:ws:2005:04:discovery");
	}
	
	public WsdHeader() {
		mAppSeq = null;
		mAction = null;
		mRelate = null;
		mMsgID = null;
		
		setmTo("urn:schemas-xmlsoap-org:ws:2005:04:discovery");
	}
	
	public WsdAppSeq getAppSeq() {
		return mAppSeq;
	}
	
	public void setAppSeq(WsdAppSeq seq) {
		mAppSeq = seq;
	}
	
	public String getAction() {
		return mAction;
	}
	
	public String getRelatetoString() {
		return uuidToUrn(mRelate);
	}
	
	public boolean setRelatetoString(String relate) {
		boolean	ret = false;
		// Same split rule as WsdAppSeq.setSeqIdString: "urn" and "uuid" parts are skipped, and the
		// first other part is parsed as the UUID.
		String[] sub = relate.split(":");
		 
		 for (String e : sub) {
			 if (e.equals("urn") || e.equals("uuid"))
				 continue;
			 
			 else {
				 mRelate = UUID.fromString(e);
				 
				 ret = true;
				 break;
			 } 
		 }
		 
		 return ret;
	}
	
	public String getMsgIDString() {
		return uuidToUrn(mMsgID);
	}
	
	public UUID getMsgID() {
		return mMsgID;
	}
	
	public boolean setMsgIDString(String msgid) {
		boolean	ret = false;
		String[] sub = msgid.split(":");
		 
		 for (String e : sub) {
			 if (e.equals("urn") || e.equals("uuid"))
				 continue;
			 
			 else {
				 mMsgID = UUID.fromString(e);
				 
				 ret = true;
				 break;
			 } 
		 }
		 
		 return ret;
	}
	
	/* according to 4122 */
	public static UUID urnToUUID(String urn) {
		// A bare "X" has no scheme and is parsed directly. For "urn:uuid:X" the part "uuid:X" is
		// parsed again, its scheme uuid yields X. Any other scheme, outer or inside the urn,
		// yields null.
		UUID net = null;
		URI u = URI.create(urn);
		
		if (u.getScheme() == null)	{
			net = UUID.fromString(urn);
		} else {
			if (u.getScheme().equals("urn"))
				u = URI.create(u.getSchemeSpecificPart());
			
			if (u.getScheme().equals("uuid"))
				net = UUID.fromString(u.getSchemeSpecificPart());
		}
			
		return net;
	}
	
	/**
	 * Throws NullPointerException on null, so getMsgIDString and getRelatetoString need their
	 * field set first.
	 */
	public static String uuidToUrn(UUID uuid) {
		return "urn:uuid:" + uuid.toString();
	}

	public void setmTo(String mTo) {
		this.mTo = mTo;
	}

	public String getmTo() {
		return mTo;
	}
}
