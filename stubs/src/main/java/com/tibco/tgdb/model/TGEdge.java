// Stand-in for the graph database client library, which can't be had here: an edge and its two
// nodes, {from, to}.
package com.tibco.tgdb.model;

import java.util.Map;

public class TGEdge extends TGEntity {

	private final TGNode[] vertices;

	/**
	 * The edge is added to the edges of both its nodes.
	 */
	public TGEdge(Object id, TGEntityType edgeType, Map<String, Object> values, TGNode from, TGNode to) {
		super(id, edgeType, values);
		this.vertices = new TGNode[] { from, to };
		from.getEdges().add(this);
		to.getEdges().add(this);
	}

	public TGNode[] getVertices() {
		return vertices;
	}
}
