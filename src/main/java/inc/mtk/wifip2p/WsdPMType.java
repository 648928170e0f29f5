/*
 * A ProbeMatch entry that tests itself against a Probe by passing its own type and scope lists to
 * that Probe's isMatch.
 */
package inc.mtk.wifip2p;

///////////////////////////////////////////////////////////////////////////////////////////////
///
///
/// represents ProbeMatch element
///
///
///////////////////////////////////////////////////////////////////////////////////////////////
class WsdPMType extends WsdMatchType {

	public boolean isMatch(WsdProbeMsg probe)
	{
		return probe.isMatch(getmType(), getmScope());
	}
}
