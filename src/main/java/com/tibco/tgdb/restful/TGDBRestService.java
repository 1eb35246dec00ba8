/*
 * Serves the graph database as JSON over REST. Each resource method wraps its work in a lambda and
 * passes it to answer, which runs it and turns any exception into a failed response with code
 * 1001. Query results go through graph, which walks from the returned nodes and edges along every
 * edge it meets and flattens what it reaches with entity. All methods share the one connection
 * held by TGDBService.
 */
package com.tibco.tgdb.restful;

import com.tibco.tgdb.model.TGAttribute;
import com.tibco.tgdb.model.TGAttributeDescriptor;
import com.tibco.tgdb.model.TGEdge;
import com.tibco.tgdb.model.TGEntity;
import com.tibco.tgdb.model.TGEntityType;
import com.tibco.tgdb.model.TGNode;
import com.tibco.tge.adapter.api.restful.common.model.APIError;
import com.tibco.tge.adapter.api.restful.common.model.APIResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

/**
 * The graph database over REST. Graph answers are {"nodes": [{"id", "type", "attributes"}],
 * "edges": [{"id", "type", "from", "to", "attributes"}]}; failures answer success false with an
 * error.
 */
@Path("/tgdb")
@Produces(MediaType.APPLICATION_JSON)
public class TGDBRestService {

	/**
	 * Unlike Supplier, this lets a body throw checked exceptions, so answer can catch them all in
	 * one place.
	 */
	private interface Work {
		Object run() throws Exception;
	}

	/**
	 * instance() opens the connection on first use. If it cannot connect, the first resource
	 * object fails to build with IllegalStateException, outside answer.
	 */
	private final TGDBService tgdb = TGDBService.instance();

	@POST
	@Path("/search")
	@Consumes(MediaType.APPLICATION_JSON)
	public APIResponse search(Map<String, Object> para) {
		// A missing "query" member or a non-numeric depth throws inside the lambda, so the client
		// gets error 1001.
		return answer(() -> graph(tgdb.query(para).toCollection()));
	}

	@GET
	@Path("/metadata")
	public APIResponse metadata() {
		return answer(() -> {
			List<Object> nodeTypes = new ArrayList<>();
			for (TGEntityType nodeType : tgdb.getNodeTypes()) {
				Map<String, Object> data = entityType(nodeType);
				List<String> primaryKey = new ArrayList<>();
				for (TGAttributeDescriptor key : nodeType.getPKeyAttributeDescriptors()) {
					primaryKey.add(key.getName());
				}
				data.put("primaryKey", primaryKey);
				nodeTypes.add(data);
			}
			List<Object> edgeTypes = new ArrayList<>();
			for (TGEntityType edgeType : tgdb.getEdgeTypes()) {
				Map<String, Object> data = entityType(edgeType);
				// Edge types carry the names of the node types at both ends; node types carry
				// their primary key names instead.
				data.put("fromNodeType", edgeType.getFromNodeType().getName());
				data.put("toNodeType", edgeType.getToNodeType().getName());
				edgeTypes.add(data);
			}
			Map<String, Object> metadata = new HashMap<>();
			metadata.put("nodeTypes", nodeTypes);
			metadata.put("edgeTypes", edgeTypes);
			return metadata;
		});
	}

	/**
	 * An answer that holds graph elements is a graph; any other is {"values": [...]}.
	 */
	@SuppressWarnings("unchecked")
	@POST
	@Path("/gremlin")
	@Consumes(MediaType.APPLICATION_JSON)
	public APIResponse gremlin(Map<String, Object> body) {
		return answer(() -> {
			// Expects {"query": {"gremlinString": ...}}; a body of any other shape makes the casts
			// throw, which is reported as an error.
			List<Object> items = tgdb.gremlin((String) ((Map<String, Object>) body.get("query")).get("gremlinString")).toCollection();
			// One entity anywhere makes the whole list a graph, and graph skips anything that is
			// not a node or edge; e.g. [3, node] gives only the node's graph.
			for (Object item : items) {
				if (item instanceof TGEntity) {
					return graph(items);
				}
			}
			return Map.of("values", items);
		});
	}

	/**
	 * Every query parameter but traversalDepth (default 1) is a primary key attribute.
	 */
	@GET
	@Path("/node/{nodeType}")
	public APIResponse getNode(@PathParam("nodeType") String nodeType, @Context UriInfo uriInfo) {
		return answer(() -> {
			MultivaluedMap<String, String> parameters = uriInfo.getQueryParameters();
			Map<String, String> key = new HashMap<>();
			// Only the first value of a repeated parameter is kept; e.g.
			// ?id=1&id=2&traversalDepth=3 looks up key {id=1} at depth 3.
			for (String name : parameters.keySet()) {
				key.put(name, parameters.getFirst(name));
			}
			String depth = key.remove("traversalDepth");
			return graph(tgdb.getNode(nodeType, key, depth != null ? Integer.parseInt(depth) : 1).toCollection());
		});
	}

	/**
	 * The "_type" property names the node type and is not stored.
	 */
	@SuppressWarnings("unchecked")
	@PUT
	@Path("/node/{nodeType}")
	@Consumes(MediaType.APPLICATION_JSON)
	public APIResponse insertNode(@PathParam("nodeType") String nodeType, Map<String, Object> body) {
		return answer(() -> {
			// The copy keeps the client's property order and lets "_type" be removed without
			// touching the request body. A missing "properties" member makes the constructor
			// throw.
			Map<String, Object> properties = new LinkedHashMap<>((Map<String, Object>) body.get("properties"));
			properties.remove("_type");
			// The new node alone seeds graph, so the answer is the node plus whatever its edges
			// reach.
			return graph(List.of(tgdb.insertNode(nodeType, properties)));
		});
	}

	private static APIResponse answer(Work work) {
		APIResponse response = new APIResponse();
		try {
			response.data = work.run();
		} catch (Exception e) {
			e.printStackTrace();
			APIError error = new APIError();
			error.code = 1001;
			// When the message is null, toString at least names the exception class.
			error.message = e.getMessage() != null ? e.getMessage() : e.toString();
			response.error = error;
			response.success = false;
		}
		return response;
	}

	private static Map<String, Object> entityType(TGEntityType type) {
		List<Object> attributes = new ArrayList<>();
		for (TGAttributeDescriptor descriptor : type.getAttributeDescriptors()) {
			attributes.add(Map.of("name", descriptor.getName(), "type", descriptor.getType()));
		}
		Map<String, Object> data = new HashMap<>();
		data.put("name", type.getName());
		data.put("attributes", attributes);
		return data;
	}

	/**
	 * The given entities and all that their edges reach.
	 */
	private static Map<String, Object> graph(List<Object> items) {
		// Linked sets drop duplicates and keep first-seen order, so every node and edge appears
		// once.
		Set<TGNode> nodes = new LinkedHashSet<>();
		Set<TGEdge> edges = new LinkedHashSet<>();
		// Nodes may be pushed many times; the nodes.add check below makes each repeat visit a
		// no-op.
		List<TGNode> pending = new ArrayList<>();
		for (Object item : items) {
			if (item instanceof TGEdge) {
				edges.add((TGEdge) item);
				// An edge's endpoints are walked too, so an edge alone still brings in its nodes
				// and everything they connect to.
				pending.addAll(List.of(((TGEdge) item).getVertices()));
			} else if (item instanceof TGNode) {
				pending.add((TGNode) item);
			}
		}
		// The walk has no depth limit; e.g. A–B and B–C starting from A yields A, B, C and both
		// edges.
		while (!pending.isEmpty()) {
			TGNode node = pending.remove(pending.size() - 1);
			if (nodes.add(node)) {
				for (TGEdge edge : node.getEdges()) {
					edges.add(edge);
					pending.addAll(List.of(edge.getVertices()));
				}
			}
		}
		List<Object> nodesData = new ArrayList<>();
		for (TGNode node : nodes) {
			nodesData.add(entity(node));
		}
		List<Object> edgesData = new ArrayList<>();
		for (TGEdge edge : edges) {
			Map<String, Object> data = entity(edge);
			// Endpoint 0 is reported as from and endpoint 1 as to. Both use the same virtual ids
			// that nodes use as "id".
			data.put("from", edge.getVertices()[0].getVirtualId());
			data.put("to", edge.getVertices()[1].getVirtualId());
			edgesData.add(data);
		}
		Map<String, Object> graph = new HashMap<>();
		graph.put("nodes", nodesData);
		graph.put("edges", edgesData);
		return graph;
	}

	private static Map<String, Object> entity(TGEntity entity) {
		Map<String, Object> attributes = new LinkedHashMap<>();
		for (TGAttribute attribute : entity.getAttributes()) {
			attributes.put(attribute.getAttributeDescriptor().getName(), attribute.getValue());
		}
		Map<String, Object> data = new HashMap<>();
		data.put("id", entity.getVirtualId());
		data.put("type", entity.getEntityType().getName());
		data.put("attributes", attributes);
		return data;
	}
}
