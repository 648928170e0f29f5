package inc.mtk.wifip2p;

/**
 * toString gives the lower-case tag that Fsm logs show. EV_PUBLISH_REQ logs as "ev_public_req" and
 * EV_PUBLISH_OVER as "ev_public_over".
 */
enum WsdEventID {
	EV_TIMEOUT("ev_timeout"),
	
	/* first event protocol support */
	EV_QUERY_REQ("ev_query_req"),
	EV_PROBE_IND("ev_probe_ind"),
	
	
	/* second event protocol support */
	EV_PUBLISH_REQ("ev_public_req"),
	EV_HELLO_IND("ev_hello_ind"),
	
	/* third event protocol support */
	EV_PM_IND("ev_pm_ind"),			/* we have received PM and hand over to our top layer */
	EV_PARSE_PM_AGAIN("ev_parse_pm_again"),	/* top layer of service have parsed the previously 
											 * received PM, and asked for send out a RM packet
											 * to responder. So we will hand over this pkt to 
											 * SoapProxy and parse it before send it out. 
											 */
	EV_RM_IND("ev_rm_ind"),			/* SOAP module just received a RM packet and hand over it
									 * to top layer (WSD Daemon)
									 */
	EV_PARSE_RM_AGAIN("ev_parse_rm_again"),	/* top layer (WSD Daemon) has asked for resend RM packet
											 * for responder. Since we has got the header of RM packet
											 * and now just update the body and send it out to prober. 
											 */
	EV_QUERY_OVER("ev_query_over"),
	EV_PUBLISH_OVER("ev_public_over"),
	
	/* extend for resolve */
	EV_RESOLVE_REQ("ev_resolve_req"),
	
	/* soap exception */
	EV_FAULT("ev_fault"),
	
	
	/* internal message protocol support */
	EV_SOAP_OK("ev_soap_ok"),
	EV_FSM_INIT_OK("ev_fsm_init_ok"),
	EV_SOAP_TX_OK("ev_soap_tx_ok"),
	EV_SOAP_RX_OK("ev_soap_rx_ok"),
	EV_SOAP_ERR("ev_soap_err"),
	
	/* forward output and rollback input(event)  */
	EV_JUMP_NEXT("ev_jump_next"),
	EV_ROLLBACK("ev_rollback"),
	
	/* inner error-event for swithc-case shortcut */
	EV_INNER_ERR("ev_inner_err"),
	EV_PM_SHORTCUT("ev_pm_shortcut");
	
	private String name;
	
	WsdEventID(String name) {
		this.name = name;
	}
	
	/**
	 * name() and valueOf still use the constant name, not this tag.
	 */
	public String toString() {
		return name;
	}
	
}
