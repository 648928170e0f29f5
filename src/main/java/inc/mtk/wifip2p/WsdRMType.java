/*
 * A ResolveMatch entry that adds nothing to WsdMatchType.
 */
package inc.mtk.wifip2p;

class WsdRMType extends WsdMatchType {
	
	
}
