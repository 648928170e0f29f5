/*
 * Keeps the instance id, sequence UUID and message number of an app sequence, and renders each one
 * as a string for a header.
 */
package inc.mtk.wifip2p;

import java.util.UUID;

class WsdAppSeq {
	/* 64bit */
	private long	mInstId;
	private UUID	mSeqId;
	private int		mMsgNum;
	
	public WsdAppSeq() {
		mInstId = 0;
		mSeqId = null;
		mMsgNum = 0;
	}
	
	public WsdAppSeq(long instid, UUID seqid, int msgnum) {
		mMsgNum = msgnum;
		mSeqId = seqid;
		mInstId = instid;
	}
	
	/**
	 * Needs mSeqId set first; the default constructor leaves it null.
	 */
	public String getSeqIdString() {
		return "urn:uuid:" + mSeqId.toString();
	}
	
	public boolean setSeqIdString(String seqid) {
		boolean	ret = false;
		// Splitting on colons skips the parts "urn" and "uuid" and parses the first other part, so
		// "urn:uuid:X" and a bare "X" both set X. Returns false if no other part exists.
		String[] sub = seqid.split(":");
		 
		 for (String e : sub) {
			 if (e.equals("urn") || e.equals("uuid"))
				 continue;
			 
			 else {
				 mSeqId = UUID.fromString(e);
				 
				 ret = true;
				 break;
			 } 
		 }
		 
		 return ret;
	}
	
	public void setMsgNum(int num) {
		mMsgNum = num;
	}
	
	public void setInstId(long id) {
		mInstId = id;
	}
	
	public String getMsgNumString() {
		return String.valueOf(mMsgNum);
	}
	
	String getInstIdString() {
		return String.valueOf(mInstId);
	}
}
