/*
 * Data holder for a WsdPMType and two ints, mId and mOwner, reached through plain accessors. The
 * default constructor leaves them null and zero.
 */
package inc.mtk.wifip2p;

/* local-service registered by other application. */
class LocalService {
	private WsdPMType		mPM;
	private int				mId;
	private int				mOwner;
	
	public LocalService() {
		
	}
	
	public void setmPM(WsdPMType mPM) {
		this.mPM = mPM;
	}
	
	public WsdPMType getmPM() {
		return mPM;
	}
	
	public void setmId(int mId) {
		this.mId = mId;
	}
	
	public int getmId() {
		return mId;
	}
	
	public void setmOwner(int mOwner) {
		this.mOwner = mOwner;
	}
	
	public int getmOwner() {
		return mOwner;
	}
}
