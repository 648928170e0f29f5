/*
 * Holds a scope set under a single match rule: RFC2396 URI prefix, UUID equality or exact string
 * comparison. The no-argument and URI-list constructors choose RFC2396, and the two-list
 * constructor chooses string or UUID matching; only the list for the chosen rule is set, and each
 * addScope overload asserts that its list exists. isMatch follows the argument's rule and reads
 * the same kind of list on the receiver.
 */
package inc.mtk.wifip2p;

import java.net.URI;
import java.util.LinkedList;
import java.util.UUID;

class WsdScopeType{
	
	public final static String S_RFC2396 = "http://schemas.xmlsoap.org/ws/2005/04/discovery/rfc2396";
	public final static String S_UUID = "http://schemas.xmlsoap.org/ws/2005/04/discovery/uuid";
	public final static String S_LDAP = "http://schemas.xmlsoap.org/ws/2005/04/discovery/ldap";
	public final static String S_SCMP0 = "http://schemas.xmlsoap.org/ws/2005/04/discovery/strcmp0";
	
	public String mMatchby;
	public LinkedList<URI> mRfc = null;
	public LinkedList<UUID> mUuid = null;
	public LinkedList<String> mScmp = null;
	
	public WsdScopeType()
	{
		mRfc = new LinkedList<URI>();
		mMatchby = S_RFC2396;
	}
	
	public WsdScopeType(LinkedList<URI> urilist)
	{
		mRfc = urilist;
		mMatchby = S_RFC2396;
	}
	
	/**
	 * If both lists are given, the UUID branch runs last, so mMatchby ends as S_UUID while mScmp
	 * is still kept; if both are null, mMatchby stays null.
	 */
	public WsdScopeType(LinkedList<String> strlist, LinkedList<UUID> uuidlist)
	{
		if(strlist != null)
		{
			mScmp = strlist;
			mMatchby = S_SCMP0;
		}
		if(uuidlist != null)
		{
			mUuid = uuidlist;
			mMatchby = S_UUID;
		}
	}
	
	public String getMatchBy()
	{
		return mMatchby;
	}
	
	public LinkedList<URI> getUriList()
	{
		return mRfc;
	}
	
	public LinkedList<UUID> getUuidList()
	{
		return mUuid;
	}
	
	public LinkedList<String> getScmpList()
	{
		return mScmp;
	}
	
	public void addScope(UUID uuid)
	{
		assert mUuid != null;
		mUuid.add(uuid);
	}
	public void addScope(String str)
	{
		assert mScmp != null;
		mScmp.add(str);
	}
	public void addScope(URI uri)
	{
		assert mRfc != null;
		mRfc.add(uri);
	}
	
	public boolean isMatch(WsdScopeType scope)
	{
		boolean m = false;
		
		if(scope.mMatchby.equals(S_RFC2396))
		{
			for (URI uscop : scope.mRfc)
			{
				// m is reset for each argument scope, and the first one left unmatched returns
				// false immediately.
				m = false;
				for(URI u : mRfc)
				{
					if(matchURIByRFC2396(u, uscop))
						m = true;
				}
				if(m == false)
					return m;
			}
		}
		else if(scope.mMatchby.equals(S_UUID))
		{
			for (UUID uscop : scope.mUuid)
			{
				m = false;
				for(UUID u: mUuid)
				{
					if(uscop.equals(u))
					{
						m = true;
					}
				}
				if(m == false)
					return m;
			}
		}
		else if(scope.mMatchby.equals(S_LDAP))
		{
			//not supported for now
		}
		else if(scope.mMatchby.equals(S_SCMP0))
		{
			for (String uscop : scope.mScmp)
			{
				m = false;
				for(String u: mScmp)
				{
					if(uscop.equals(u))
					{
						m = true;
					}
				}
				if(m == false)
					return m;
			}
		}
		
		return m;
	}
	
	/**
	 * match two uri using RFC2396, e.g. target="http://a/b/c" matches probe="http://a/b"
	 * @return true if "probe" is a prefix of "target"
	 */
	public boolean matchURIByRFC2396(URI target, URI probe)
	{
		//bad scop
		if(target == null || probe == null)
			return false;
		
		//scheme must exist and equal
		if(target.getScheme() == null || probe.getScheme() == null ||
				target.getScheme().equalsIgnoreCase(probe.getScheme()) != true)
			return false;
		
		//hostport must exist and equal
		String to = target.getAuthority();
		String po = probe.getAuthority();
		// The authority holds host and port together, and it is compared case-insensitively.
		if(to == null || po == null || to.equalsIgnoreCase(po) != true)
			return false;
		
		//path
		String []tpath = target.getPath().split("/");
		// The comparison works on whole path segments, not characters. Target "/b/c" splits to
		// ["", "b", "c"] and probe "/b" to ["", "b"], which matches, but probe "/b" against target
		// "/bc" fails. An empty probe path splits to [""] and so matches any target path on the
		// same authority.
		String []ppath = probe.getPath().split("/");
		if(ppath.length > tpath.length)
		{
			return false;
		}
		else
		{
			int i;
			for(i = 0; i < ppath.length; i++)
			{
				if(ppath[i].equals(tpath[i]) == false)
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so collections never call it. It returns
	 * true only when this set uses RFC2396 and contains every URI in s's list, so extra URIs held
	 * here are allowed and an empty list gives true.
	 */
	public boolean equals(WsdScopeType s)
	{
		LinkedList<URI> uril = s.getUriList();
		if(uril != null && mMatchby.equals(S_RFC2396))
		{
			for(int i = 0; i < uril.size(); i++)
			{
				URI u = uril.get(i);
				if(mRfc.contains(u) == false)
					return false;
			}
		}
		else
			return false;
		
		return true;
	}
}
