/*
 * Stands in for ksoap2's SoapObject, which no registry here serves: an element with named
 * properties, only what SoapSend uses.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	private String namespace;
	private String name;
	private ArrayList<PropertyInfo> infos = new ArrayList<PropertyInfo>();
	private ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	/** The info is copied, so one PropertyInfo may be reused for several properties. */
	public SoapObject addProperty(PropertyInfo info, Object value) {
		PropertyInfo copy = new PropertyInfo();
		getPropertyInfo(info, copy);
		infos.add(copy);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/** The first property with this name; a missing one throws. */
	public Object getProperty(String name) {
		for (int i = 0; i < infos.size(); i++) {
			if (name.equals(infos.get(i).name))
				return values.get(i);
		}
		throw new RuntimeException("illegal property: " + name);
	}

	public void getPropertyInfo(int index, PropertyInfo info) {
		getPropertyInfo(infos.get(index), info);
	}

	/**
	 * Copies only name, namespace and type; ksoap2 also copies value, flags and element type.
	 */
	private static void getPropertyInfo(PropertyInfo from, PropertyInfo to) {
		to.name = from.name;
		to.namespace = from.namespace;
		to.type = from.type;
	}
}
