package inc.mtk.wifip2p;

/**
 * Holds a single ResolveMatch, not a list like WsdPMMsg.
 */
class WsdRMMsg extends WsdMsg {
	
	public static int mElmntCount = 5; // indicate the number of element in this message

	private WsdRMType mMatches;

	@Override
	String getName()
	{
		return CLASS_RM;
	}
	
	public WsdRMMsg() {
	}

	/**
	 * @param mMatches the mMatches to set
	 */
	public void setmMatches(WsdRMType mMatches) {
		this.mMatches = mMatches;
	}

	/**
	 * @return the mMatches
	 */
	public WsdRMType getmMatches() {
		return mMatches;
	}

}
