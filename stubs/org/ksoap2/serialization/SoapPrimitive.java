/*
 * Stands in for ksoap2's SoapPrimitive, which no registry here serves: a received leaf element's
 * text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private String value;

	/**
	 * Takes only the text; ksoap2's constructor also takes namespace and name.
	 */
	public SoapPrimitive(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
