package inc.mtk.wifip2p;

/* this module support Request-response flow for QueryInfo type.
 * 
 * This module also support SOAP level error info. 
 */
class QueryResults {
	/**
	 * Either field may stay null, for example a fault with no result.
	 */
	private String		mSoapFault;
	private QueryInfo	mQueryInfo;
	
	public QueryResults() {
		mSoapFault = null;
		mQueryInfo = null;
	}
	
	public void setSoapFault(String err) {
		mSoapFault = err;
	}
	
	public String getSoapFault() {
		return mSoapFault;
	}
	
	public QueryInfo getQueryInfo() {
		return mQueryInfo;
	}
	
	public void setResult(QueryInfo qi) {
		mQueryInfo = qi;
	}
}
