/*
 * Stands in for ksoap2's SoapEnvelope, which no registry here serves: only what SoapSend uses.
 */
package org.ksoap2;

import org.kxml2.kdom.Element;

public class SoapEnvelope {
	/** SOAP 1.2 envelope namespace; every envelope is written and read in it. */
	public static final String ENV = "http://www.w3.org/2003/05/soap-envelope";

	/** Header elements read from a received envelope. */
	public Element[] headerIn;
	/** Header elements to write; null slots are skipped. */
	public Element[] headerOut;
	/** The Body's first element, as a SoapObject tree. */
	public Object bodyIn;
	/** The SoapObject written into the Body. */
	public Object bodyOut;

	/**
	 * Ignores version, unlike ksoap2, which sets the namespaces from it.
	 */
	public SoapEnvelope(int version) {
	}
}
