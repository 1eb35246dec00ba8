// Stand-in for the graph database client library, which can't be had here: a node with the edges
// that a query followed from or to it.
package com.tibco.tgdb.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

public class TGNode extends TGEntity {

	private final Collection<TGEdge> edges = new LinkedHashSet<>();

	public TGNode(Object id, TGEntityType nodeType, Map<String, Object> values) {
		super(id, nodeType, values);
	}

	public Collection<TGEdge> getEdges() {
		return edges;
	}
}
