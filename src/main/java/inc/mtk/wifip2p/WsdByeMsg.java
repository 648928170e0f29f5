package inc.mtk.wifip2p;

/**
 * Bye message. It carries only the endpoint that is leaving.
 */
class WsdByeMsg extends WsdMsg {
	
	/* Note: ONLY increase this number if schema
	 * changed. DO NOT increase it other case.
	 */
	public static int mElmntCount = 4;
	
	private WsdEndpointType mEndp;
	
	/**
	 * mEndp stays null until setmEndp is called.
	 */
	public WsdByeMsg() {
		
	}
	
	public WsdByeMsg(WsdEndpointType endp) {
		mEndp = endp;
	}
	
	public void setmEndp(WsdEndpointType mEndp) {
		this.mEndp = mEndp;
	}
	
	public WsdEndpointType getmEndp() {
		return mEndp;
	}

	/* get this msg name
	 * 
	 * used for msg-matching as compare to action value in msg-header
	 */
	@Override
	String getName() {
		return "bye";
	}
}
