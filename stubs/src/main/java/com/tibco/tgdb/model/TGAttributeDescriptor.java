// Stand-in for the graph database client library, which can't be had here: an attribute's name and type.
package com.tibco.tgdb.model;

public class TGAttributeDescriptor {

	private final String name;
	private final String type;

	public TGAttributeDescriptor(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
