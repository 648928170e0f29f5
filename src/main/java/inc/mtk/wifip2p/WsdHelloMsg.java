package inc.mtk.wifip2p;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Objects;

/**
 * Hello announcement: endpoint, types, scopes, transport address and metadata version.
 */
class WsdHelloMsg extends WsdMsg {
	
	/* Note: ONLY increase this number if schema
	 * changed. DO NOT increase it other case.
	 */
	public static int mElmntCount = 4;
	
	private LinkedList<String> mTypes;
	private WsdScopeType mScope;
	private URL mXAddr;
	private int mMetaVer;
	private WsdEndpointType mEndp;
	
	public WsdHelloMsg() {
		mTypes = new LinkedList<String>();
		mScope = new WsdScopeType();
		// The metadata version starts at 1. mXAddr and mEndp stay null until set.
		mMetaVer = 1;
	}
	
	public WsdHelloMsg(LinkedList<String> typelist, WsdScopeType scope, 
					   URL xaddr, WsdEndpointType endp, int metaver) {
		mTypes = typelist;
		mScope = scope;
		mXAddr = xaddr;
		mEndp = endp;
		mMetaVer = metaver;
	}
	
	public void setmEndp(WsdEndpointType mEndp) {
		this.mEndp = mEndp;
	}
	
	public WsdEndpointType getmEndp() {
		return mEndp;
	}
	
	public void setmTypes(LinkedList<String> mTypes) {
		this.mTypes = mTypes;
	}
	
	public LinkedList<String> getmTypes() {
		return mTypes;
	}
	
	public void addType(String type) {
		mTypes.add(type);
	}
	
	public void setmScope(WsdScopeType mScope) {
		this.mScope = mScope;
	}
	
	public WsdScopeType getmScope() {
		return mScope;
	}
	
	public void addScope(String match, String value) {
		// A null match-by or the RFC 2396 rule is accepted. Any other rule is logged and the value
		// is dropped.
		if (match != null && 
			!match.equals("http://schemas.xmlsoap.org/ws/2005/04/discovery/rfc2396"))
			Log.i(Wsdsrv.TAG, "bad match-by! only support RFC2396 match-by");
		
		else {
			mScope.mMatchby = match;
			
			URI uri = null;
			try {
				uri = new URI(value);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
			mScope.mRfc.add(uri);
		}
	}
	
	public void setmXAddr(URL mXAddr) {
		this.mXAddr = mXAddr;
	}
	
	public URL getmXAddr() {
		return mXAddr;
	}
	
	public void setmMetaVer(int mMetaVer) {
		this.mMetaVer = mMetaVer;
	}
	
	public int getmMetaVer() {
		return mMetaVer;
	}

	/* get this msg name
	 * 
	 * used for msg-matching as compare to action value in msg-header
	 */
	@Override
	String getName() {
		return "hello";
	}
	
	/* if each elments in a hello message are 
	 * all equal, then these two message must be equal
	 * 
	 * endpoint, scope, xaddr, meta version, type list
	 */
	public boolean equals(WsdHelloMsg msg) {
		// This overloads rather than overrides Object.equals, so collections and equals(Object)
		// never call it.
		WsdEndpointType			endp = msg.getmEndp();
		LinkedList<String>		types = msg.getmTypes();
		WsdScopeType			scopes = msg.getmScope();
		URL						xaddr = msg.getmXAddr();
		int						ver = msg.getmMetaVer();
		String					item;
		
		// A hello may come without an endpoint or an XAddr; two hellos that both lack it agree on it.
		if (endp == null || mEndp == null ? endp != mEndp : !Objects.equals(endp.getEndpoint(), mEndp.getEndpoint()))
			return false;
		
		// Every type in msg must be in ours, and every type of ours in msg.
		for (int k=0; k<types.size(); k++) {
			item = types.get(k);
			
			if (!mTypes.contains(item))
				return false;
		}
		if (!types.containsAll(mTypes))
			return false;
		
		if (ver != mMetaVer)
			return false;
		
		if (!scopes.equals(mScope))
			return false;
		
		// java.net.URL.equals may resolve both host names over the network and can block.
		if (!Objects.equals(xaddr, mXAddr))
			return false;
		
		return true;
	}
}
