/*
 * Holds a ProbeMatches reply as a list of WsdPMType entries. addPM appends to the list and setPMs
 * replaces it with the caller's own list. getPMs returns the live list, so edits made through it
 * change the message.
 */
package inc.mtk.wifip2p;

import java.util.LinkedList;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///
/// represents ProbeMatch message in SOAP
///
///
///////////////////////////////////////////////////////////////////////////////////////////////

class WsdPMMsg extends WsdMsg{
	private LinkedList<WsdPMType> mMatches;
	
	public static int mElmntCount = 5; // indicate the number of element in this message

	@Override
	String getName()
	{
		return CLASS_PM;
	}
	
	public WsdPMMsg()
	{
		mMatches = new LinkedList<WsdPMType>();
	}
	
	public void addPM(WsdPMType pm)
	{
		mMatches.add(pm);
	}
	public void setPMs(LinkedList<WsdPMType> pm)
	{
		mMatches = pm;
	}
	
	public LinkedList<WsdPMType> getPMs()
	{
		return mMatches;
	}
	
	public void clear()
	{
		mMatches.clear();
	}
}
