/*
 * Shared base for WS-Discovery SOAP messages: string constants for the multicast endpoint,
 * namespaces, Action and To header values, and element local names, plus numeric type codes and
 * class-name strings. Each subclass adds its own body data and reports its kind through getName.
 * Every instance carries a type code, a direction flag, a header and a socket address, while the
 * metadata version is one static value shared by all messages.
 */
package inc.mtk.wifip2p;

import java.net.InetSocketAddress;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///
/// base class for all WSD message
///
///////////////////////////////////////////////////////////////////////////////////////////////
abstract class WsdMsg {

	/**
	 * The multicast group and port are the ones WS-Discovery defines for its UDP traffic, and they
	 * are meant to be used together.
	 */
	public final static String MULTICAST_IP = "239.255.255.250";
	public final static int MULTICAST_PORT = 3702;
	/**
	 * These namespace URIs are the SOAP 1.2 envelope, WS-Addressing 2004/08 and WS-Discovery
	 * 2005/04, and the Action and To values below build on them.
	 */
	public final static String NS_ENV = "http://www.w3.org/2003/05/soap-envelope";
	public final static String NS_WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
	public final static String NS_WSD = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
	public final static String PROBE_ACTION = "http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe";
	public final static String PROBE_TO = "urn:schemas-xmlsoap-org:ws:2005:04:discovery";
	public final static String PM_ACTION = "http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches";
	public final static String PM_TO = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";
	public final static String RESOLVE_ACTION = "http://schemas.xmlsoap.org/ws/2005/04/discovery/Resolve";
	public final static String RM_ACTION = "http://schemas.xmlsoap.org/ws/2005/04/discovery/ResolveMatches";
	public final static String BYE_ACTION = "http://schemas.xmlsoap.org/ws/2005/04/discovery/Bye";
	public final static String HELLO_ACTION = "http://schemas.xmlsoap.org/ws/2005/04/discovery/Hello";

	//packet header type
	public final static int PROBE_TYPE = 100;
	/**
	 * The numeric type codes are not contiguous (100 to 103, then 105 and 1004), so callers should
	 * compare against the named constants rather than test a range.
	 */
	public final static int PMES_TYPE = 101;
	public final static int RESOLVE_TYPE = 102;
	public final static int RMES_TYPE = 103;
	public final static int BYE_TYPE = 105;
	public final static int HELLO_TYPE = 1004;
	
	/**
	 * Each subclass's getName returns one of these strings; for example, WsdPMMsg returns
	 * "probematch".
	 */
	public final static String CLASS_PROBE = "probe";
	public final static String CLASS_PM = "probematch";
	public final static String CLASS_RESOLVE = "resolve";
	public final static String CLASS_RM = "resolvematch";
	public final static String CLASS_BYE = "bye";
	public final static String CLASS_HELLO = "hello";

	/**
	 * These are element local names without any namespace prefix, and HEADER and HEADER_STRING
	 * hold the same text.
	 */
	public final static String HEADER = "Header";
	public final static String HEADER_STRING = "Header";
	public final static String HEADER_ACTION = "Action";
	public final static String HEADER_MSGID = "MessageID";
	public final static String HEADER_RELATES = "RelatesTo";
	public final static String HEADER_TO = "To";
	public final static String HEADER_APPSEQ = "AppSequence";
	public final static String HEADER_SEQID = "SequenceId";
	public final static String HEADER_MSGNUM = "MessageNumber";
	public final static String HEADER_INSTID = "InstanceId";
	public final static String BODY = "Body";
	public final static String BODY_PROBE = "Probe";
	public final static String BODY_TYPE = "Types";
	public final static String BODY_SCOPE = "Scopes";
	public final static String BODY_PM = "ProbeMatch";
	public final static String BODY_PMES = "ProbeMatches";
	public final static String BODY_XADDR = "XAddrs";
	public final static String BODY_METAVER = "MetadataVersion";
	public final static String BODY_RESOLVE = "Resolve";
	public final static String BODY_ADDRESS = "Address";
	public final static String BODY_RM = "ResolveMatch";
	public final static String BODY_RMES = "ResolveMatches";
	public final static String BODY_BYE = "Bye";
	public final static String BODY_ENDPREF = "EndpointReference";
	
	public final static String BODY_HELLO = "Hello";
	public final static String BODY_MATCHBY = "Matchby";
	
	/**
	 * The default of 0 matches none of the type codes above until a value is assigned.
	 */
	public int mMsgtype = 0;
	
	public boolean mOut; // represent if the msg is inbound or outbound
	/**
	 * Because this field is static, every message instance shares one metadata version, and
	 * changing it affects all of them.
	 */
	public static int mMetaVer = 1;
	public WsdHeader mHeader;
	public InetSocketAddress mSockAddr;
	
	/**
	 * Each subclass returns its matching CLASS_ constant here.
	 */
	abstract String getName();
}
