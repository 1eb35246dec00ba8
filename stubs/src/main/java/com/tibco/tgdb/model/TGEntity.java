// Stand-in for the graph database client library, which can't be had here: a node or an edge with
// its type and attribute values.
package com.tibco.tgdb.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class TGEntity {

	private final Object id;
	private final TGEntityType entityType;
	private final Map<String, TGAttribute> attributes = new LinkedHashMap<>();

	protected TGEntity(Object id, TGEntityType entityType, Map<String, Object> values) {
		this.id = id;
		this.entityType = entityType;
		for (Map.Entry<String, Object> value : values.entrySet()) {
			TGAttributeDescriptor descriptor = entityType.getAttributeDescriptor(value.getKey());
			attributes.put(value.getKey(), new TGAttribute(descriptor != null ? descriptor : new TGAttributeDescriptor(value.getKey(), "string"), value.getValue()));
		}
	}

	public Object getVirtualId() {
		return id;
	}

	public TGEntityType getEntityType() {
		return entityType;
	}

	public Collection<TGAttribute> getAttributes() {
		return new ArrayList<>(attributes.values());
	}

	public TGAttribute getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String toString() {
		Map<String, Object> values = new LinkedHashMap<>();
		for (TGAttribute attribute : attributes.values()) {
			values.put(attribute.getAttributeDescriptor().getName(), attribute.getValue());
		}
		return entityType + "#" + id + values;
	}
}
