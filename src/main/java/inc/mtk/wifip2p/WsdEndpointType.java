/*
 * Wraps an endpoint UUID and converts it to and from the "urn:uuid:" form through WsdHeader's
 * static helpers.
 */
package inc.mtk.wifip2p;

import java.util.UUID;

class WsdEndpointType {
	private UUID mAddress;
	
	public WsdEndpointType() {
		mAddress = null;
	}
	
	public WsdEndpointType(UUID endpoint) {
		// A null argument leaves mAddress as it was: null here, or unchanged in setEndpoint.
		if (endpoint != null)
			mAddress = endpoint;
	}
	
	public void setEndpoint(UUID endpoint) {
		if (endpoint != null)
			mAddress = endpoint;
	}
	
	public void setEndPoint(String urn) {
		mAddress = WsdHeader.urnToUUID(urn);
	}
	
	public String toString() {
		return WsdHeader.uuidToUrn(mAddress);
	}
	
	public UUID getEndpoint() {
		return mAddress;
	}
	
	/**
	 * Both equals overloads call mAddress.equals, so the address must be set first.
	 */
	public boolean equals(UUID addr) {
		return mAddress.equals(addr);
	}
	
	public boolean equals(String urn) {
		UUID	uuid = WsdHeader.urnToUUID(urn);
		
		return mAddress.equals(uuid);
	}
}
