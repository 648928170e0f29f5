package inc.mtk.wifip2p;

import java.util.LinkedList;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///
/// represents ProbeMatch element
///
///
///////////////////////////////////////////////////////////////////////////////////////////////
class WsdPMType extends WsdMatchType {

	/**
	 * Matches when the probe's types and scopes are all covered by this entry's types and scope.
	 */
	public boolean isMatch(WsdProbeMsg probe)
	{
		WsdScopeType pmscope = this.getmScope();
		LinkedList<String> pmtype = this.getmType();
		
		return probe.isMatch(pmtype, pmscope);
	}
}
