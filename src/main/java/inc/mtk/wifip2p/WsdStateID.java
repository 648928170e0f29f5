/*
 * Enumerates the states of the WS-Discovery state machine. Each state carries a short lower-case
 * label that toString returns instead of the constant name; for example, ST_WAIT4PM prints as
 * st_w4pm.
 */
package inc.mtk.wifip2p;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///
/// WSD state machine definition
/// 
///
///////////////////////////////////////////////////////////////////////////////////////////////
enum WsdStateID
{
	ST_UNINIT("st_uninit"),
	ST_PROBE("st_probe"),
	ST_WAIT4PM("st_w4pm"),
	ST_RESOLVE("st_resolve"),
	ST_WAIT4RM("st_w4rm"),
	ST_SENDPM("st_sendpm"),
	ST_SENDRM("st_sendrm"),
	ST_SAYHELLO("st_sayhello"),
	ST_RECDHELLO("st_recdhello"),
	ST_TIMEOUT("st_timeout"),
	ST_IDLE("st_idle"),
	ST_PM_PENDING("st_pm_pending"),
	ST_RM_PENDING("st_rm_pending"),
	ST_HELLO_PENDING("st_hello_pending");
	
	private String name;

	private WsdStateID(String instName) {
		name = instName;
	}
	
	public String toString() {
		return name;
	}
}
