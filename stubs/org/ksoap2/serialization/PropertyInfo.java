/*
 * Stands in for ksoap2's PropertyInfo, which no registry here serves: only what SoapSend uses.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public String namespace;
	public Object type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
