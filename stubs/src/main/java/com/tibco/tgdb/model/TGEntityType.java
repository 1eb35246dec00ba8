// Stand-in for the graph database client library, which can't be had here: a node type (with its
// primary key) or an edge type (with its from and to node types).
package com.tibco.tgdb.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TGEntityType {

	private final String name;
	private final Map<String, TGAttributeDescriptor> attributeDescriptors = new LinkedHashMap<>();
	private final List<TGAttributeDescriptor> primaryKey = new ArrayList<>();
	private TGEntityType fromNodeType = null;
	private TGEntityType toNodeType = null;

	public TGEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public TGAttributeDescriptor getAttributeDescriptor(String name) {
		return attributeDescriptors.get(name);
	}

	public List<TGAttributeDescriptor> getAttributeDescriptors() {
		return new ArrayList<>(attributeDescriptors.values());
	}

	public void addAttributeDescriptor(TGAttributeDescriptor descriptor) {
		attributeDescriptors.put(descriptor.getName(), descriptor);
	}

	public List<TGAttributeDescriptor> getPKeyAttributeDescriptors() {
		return primaryKey;
	}

	public TGEntityType getFromNodeType() {
		return fromNodeType;
	}

	public TGEntityType getToNodeType() {
		return toNodeType;
	}

	public void setNodeTypes(TGEntityType fromNodeType, TGEntityType toNodeType) {
		this.fromNodeType = fromNodeType;
		this.toNodeType = toNodeType;
	}

	@Override
	public String toString() {
		return name;
	}
}
