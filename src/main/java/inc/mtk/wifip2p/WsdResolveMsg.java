package inc.mtk.wifip2p;

class WsdResolveMsg extends WsdMsg {
	
	/**
	 * Stays null until setmEndp is called.
	 */
	private WsdEndpointType mEndp;
	
	public static int mElmntCount = 4; // indicate the number of element in this message
	
	@Override
	String getName()
	{
		return CLASS_RESOLVE;
	}
	
	public WsdResolveMsg()
	{
		
	}

	/**
	 * @param mEndp the mEndp to set
	 */
	public void setmEndp(WsdEndpointType mEndp) {
		this.mEndp = mEndp;
	}

	/**
	 * @return the mEndp
	 */
	public WsdEndpointType getmEndp() {
		return mEndp;
	}

}
