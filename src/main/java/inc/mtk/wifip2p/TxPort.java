package inc.mtk.wifip2p;

/* this module export by-need pkg(msg) trans function. that is ACK 
 * or data delivery.
 * 
 * it also provide msg-id support to maintain transaction sequencing. as possible. 
 */
interface TxPort {
	public final static String NS = "http://inc.mtk.wifip2p";
	
	/**
	 * Message names. PM answers PROBE and RM answers RESOLVE.
	 */
	public final static String PM = "ProbeMatch";
	public final static String PROBE = "Probe";
	public final static String RESOLVE = "Resolve";
	public final static String RM = "ResolveMatch";
	/**
	 * Element names for the type, scope and endpoint-reference fields.
	 */
	public final static String SOAP_TYPE = "type";
	public final static String SOAP_SCOPE = "scope";
	public final static String SOAP_EPREF = "endpointreference";
	
	/* get new ID every time */
	public int getID();
	
	/* get msg from msg-table and resend, this msg with same msg-id as last time send 
	 * with ID (if ID exist).
	 * 
	 * the ID exist means receipt match, or time out happened. otherwise, just regular resend.
	 */
	public boolean sendWsdMsg(WsdMsg msg);
}
