/*
 * Holds the parts of a match: endpoint, scope, type list, metadata version and transport address,
 * all through plain accessors. The constructor leaves endpoint, scope and address null, the
 * version zero and the type list empty, so types can be added to getmType at once. setmType
 * replaces the list object itself.
 */
package inc.mtk.wifip2p;

import java.net.URL;
import java.util.LinkedList;

class WsdMatchType {
	private WsdEndpointType 	mEndp;
	private WsdScopeType 		mScope;
	private LinkedList<String>	mType;
	private int					mMetaVer;
	private URL					mXaddrs;
	    
	public WsdMatchType() {
		mEndp = null;
		mScope = null;
		mXaddrs = null;
		
		mMetaVer = 0;
		
		mType = new LinkedList<String>();
	}
	
	public void setmEndp(WsdEndpointType mEndp) {
		this.mEndp = mEndp;
	}
	
	public WsdEndpointType getmEndp() {
		return mEndp;
	}
	
	public void setmScope(WsdScopeType mScope) {
		this.mScope = mScope;
	}
	
	public WsdScopeType getmScope() {
		return mScope;
	}
	
	public void setmType(LinkedList<String> mType) {
		this.mType = mType;
	}
	
	public LinkedList<String> getmType() {
		return mType;
	}
	
	public void setmXaddrs(URL mXaddrs) {
		this.mXaddrs = mXaddrs;
	}
	
	public URL getmXaddrs() {
		return mXaddrs;
	}
	
	public void setmMetaVer(int mMetaVer) {
		this.mMetaVer = mMetaVer;
	}
	
	public int getmMetaVer() {
		return mMetaVer;
	}
}
