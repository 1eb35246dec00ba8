// Stand-in for the graph database client library, which can't be had here: one attribute value of an entity.
package com.tibco.tgdb.model;

public class TGAttribute {

	private final TGAttributeDescriptor descriptor;
	private final Object value;

	public TGAttribute(TGAttributeDescriptor descriptor, Object value) {
		this.descriptor = descriptor;
		this.value = value;
	}

	public TGAttributeDescriptor getAttributeDescriptor() {
		return descriptor;
	}

	public Object getValue() {
		return value;
	}
}
