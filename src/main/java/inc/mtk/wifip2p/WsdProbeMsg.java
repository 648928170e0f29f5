/*
 * Represents a Probe as a list of requested type names plus a scope set, and decides whether a
 * responder's types and scopes satisfy it. Scopes added through addScope are kept only under
 * RFC2396 matching; any other match-by is logged and dropped.
 */
package inc.mtk.wifip2p;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///
/// represents Probe message in SOAP 
///
///
///////////////////////////////////////////////////////////////////////////////////////////////

class WsdProbeMsg extends WsdMsg{
	
	private LinkedList<String> mTypelist;
	private WsdScopeType mScope;
	
	public static int mElmntCount = 4; // indicate the number of element in this message
	
	@Override
	String getName()
	{
		return CLASS_PROBE;
	}
	
	public WsdProbeMsg()
	{
		mTypelist = new LinkedList<String>();
		mScope = new WsdScopeType();
	}
	
	WsdProbeMsg(LinkedList<String> type, WsdScopeType scope)
	{
		mTypelist = type;
		mScope = scope;
	}
	
	public LinkedList<String> getTypes()
	{
		return mTypelist;
	}

	public WsdScopeType getScopes()
	{
		return mScope;
	}
	
	public void addType(String type)
	{
		mTypelist.add(type);
	}
	
	public void setScope(WsdScopeType scope)
	{
		mScope = scope;
	}
	
	public void addScope(String scopeby, String scope)
	{
		if(scopeby == null || scopeby.equals(WsdScopeType.S_RFC2396) == true)
		{
			mScope.mMatchby = scopeby;
			URI uri = null;
			// If the scope text is malformed, the exception is printed and null is still appended;
			// matchURIByRFC2396 later returns false for that null entry.
			try {
				uri = new URI(scope);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			mScope.mRfc.add(uri);
		}
		else
		{
			Log.i(Wsdsrv.TAG, "bad match-by! only support RFC2396 match-by");
		}
		
	}
	
	public boolean isMatch(LinkedList<String> typelist, WsdScopeType scopelist)
	{
		boolean find = true;
		
		// A probe with no types and no URI scopes matches any responder.
		if(mTypelist.isEmpty() == true && mScope.getUriList().isEmpty() == true)
			return true;
		
		// Every requested type must appear in typelist. For example, probe types [A] against [A,
		// B] keep find true, while [A, C] against [A, B] set it false at C and stop.
		for(String t : mTypelist)
		{
			if(typelist.indexOf(t) != -1)
				find = true;
			else
			{
				find = false;
				break;
			}
		}
		
		// Scopes are checked only after all types matched and only when the probe carries URI
		// scopes. The responder's scope set is the receiver and the probe's scopes are the
		// argument.
		if(find && !mScope.getUriList().isEmpty())
			if(scopelist.isMatch(mScope) != true)
				find = false;
		
		return find;
	}
}
