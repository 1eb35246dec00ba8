// Stand-in for the graph database client library, whose server can't be had here. It keeps the graph
// in memory, in a TinkerGraph (vertex label = node type, edge label = edge type), loaded from the
// JSON data file that the url names ("classpath:<resource>" or a file path), and answers queries,
// metadata, lookups by primary key, node insertion and gremlin strings over it.
package com.tibco.tgdb.connection;

import com.tibco.tgdb.model.TGAttributeDescriptor;
import com.tibco.tgdb.model.TGEdge;
import com.tibco.tgdb.model.TGEntityType;
import com.tibco.tgdb.model.TGNode;
import com.tibco.tgdb.query.TGQueryCondition;
import com.tibco.tgdb.query.TGResultSet;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

import org.apache.tinkerpop.gremlin.jsr223.GremlinLangScriptEngine;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.json.JSONArray;
import org.json.JSONObject;

public class TGConnection {

	private final String url;
	private TinkerGraph graph = null;
	private final Map<String, TGEntityType> nodeTypes = new LinkedHashMap<>();
	private final Map<String, TGEntityType> edgeTypes = new LinkedHashMap<>();

	/**
	 * User and password are ignored in this stub and only the url is kept, unlike the real client,
	 * which sends them to the server to log in when the connection is made.
	 */
	public TGConnection(String url, String user, String password) {
		this.url = url;
	}

	/**
	 * Loads the data file: {"nodeTypes": [{"name", "attributes": [{"name", "type"}], "primaryKey"}],
	 * "edgeTypes": [{"name", "fromNodeType", "toNodeType", "attributes"}], "nodes": [{"id", "type",
	 * "attributes": {...}}], "edges": [{"type", "from", "to", "attributes"}]}, where an edge names
	 * its nodes by their ids in the file.
	 */
	public synchronized void connect() throws Exception {
		JSONObject data = new JSONObject(read(url));
		graph = TinkerGraph.open();
		for (Object item : data.getJSONArray("nodeTypes")) {
			JSONObject nodeType = (JSONObject) item;
			TGEntityType type = entityType(nodeType);
			for (Object key : nodeType.getJSONArray("primaryKey")) {
				type.getPKeyAttributeDescriptors().add(type.getAttributeDescriptor((String) key));
			}
			nodeTypes.put(type.getName(), type);
		}
		for (Object item : data.getJSONArray("edgeTypes")) {
			JSONObject edgeType = (JSONObject) item;
			TGEntityType type = entityType(edgeType);
			type.setNodeTypes(nodeTypes.get(edgeType.getString("fromNodeType")), nodeTypes.get(edgeType.getString("toNodeType")));
			edgeTypes.put(type.getName(), type);
		}
		Map<String, Vertex> vertices = new LinkedHashMap<>();
		for (Object item : data.getJSONArray("nodes")) {
			JSONObject node = (JSONObject) item;
			vertices.put(node.getString("id"), addVertex(node.getString("type"), node.getJSONObject("attributes").toMap()));
		}
		for (Object item : data.getJSONArray("edges")) {
			JSONObject edge = (JSONObject) item;
			Edge added = vertices.get(edge.getString("from")).addEdge(edge.getString("type"), vertices.get(edge.getString("to")));
			for (Map.Entry<String, Object> value : edge.optJSONObject("attributes", new JSONObject()).toMap().entrySet()) {
				added.property(value.getKey(), value.getValue());
			}
		}
	}

	public Collection<TGEntityType> getNodeTypes() {
		return nodeTypes.values();
	}

	public Collection<TGEntityType> getEdgeTypes() {
		return edgeTypes.values();
	}

	/**
	 * The nodes for which queryString holds, each carrying the edges that the traversal followed
	 * from it up to depth hops; a null traversal condition follows every edge, and a node where the
	 * end condition holds ends its path.
	 */
	public synchronized TGResultSet executeQuery(String queryString, String traversalCondition, String endCondition, int depth) throws Exception {
		TGQueryCondition query = TGQueryCondition.parse(queryString);
		List<Vertex> starts = new ArrayList<>();
		for (Iterator<Vertex> it = graph.vertices(); it.hasNext();) {
			Vertex vertex = it.next();
			if (query.evaluate(name -> nodeValue(vertex, name, 0))) {
				starts.add(vertex);
			}
		}
		return traverse(starts, traversalCondition != null ? TGQueryCondition.parse(traversalCondition) : null,
				endCondition != null ? TGQueryCondition.parse(endCondition) : null, depth);
	}

	/**
	 * The nodes of the type whose attributes hold the given key values, with all that lies within
	 * depth hops.
	 */
	public synchronized TGResultSet getEntity(String nodeType, Map<String, String> key, int depth) throws Exception {
		List<Vertex> starts = new ArrayList<>();
		for (Iterator<Vertex> it = graph.vertices(); it.hasNext();) {
			Vertex vertex = it.next();
			boolean match = vertex.label().equals(nodeType);
			for (Map.Entry<String, String> keyValue : key.entrySet()) {
				match &= keyValue.getValue().equals(String.valueOf(nodeValue(vertex, keyValue.getKey(), 0)));
			}
			if (match) {
				starts.add(vertex);
			}
		}
		return traverse(starts, null, null, depth);
	}

	public synchronized TGNode insertNode(String nodeType, Map<String, Object> values) throws Exception {
		if (!nodeTypes.containsKey(nodeType)) {
			throw new Exception("Unknown node type : " + nodeType);
		}
		return node(addVertex(nodeType, values), new LinkedHashMap<>());
	}

	/**
	 * Vertices and edges come back as nodes and edges, anything else as it is.
	 */
	public synchronized TGResultSet executeGremlin(String gremlin) throws Exception {
		GremlinLangScriptEngine engine = new GremlinLangScriptEngine();
		Bindings bindings = engine.createBindings();
		bindings.put("g", graph.traversal());
		Object result = engine.eval(gremlin, bindings);
		List<Object> items = new ArrayList<>();
		Map<Object, TGNode> nodes = new LinkedHashMap<>();
		for (Object item : result instanceof Traversal ? ((Traversal<?, ?>) result).toList() : List.of(result)) {
			if (item instanceof Vertex) {
				items.add(node((Vertex) item, nodes));
			} else if (item instanceof Edge) {
				items.add(edge((Edge) item, nodes));
			} else {
				items.add(item);
			}
		}
		return new TGResultSet(items);
	}

	private TGResultSet traverse(List<Vertex> starts, TGQueryCondition traversal, TGQueryCondition end, int depth) throws Exception {
		Map<Object, TGNode> nodes = new LinkedHashMap<>();
		Set<Object> followed = new HashSet<>();
		List<Object> results = new ArrayList<>();
		for (Vertex start : starts) {
			results.add(node(start, nodes));
			Set<Object> visited = new HashSet<>();
			visited.add(start.id());
			List<Vertex> frontier = List.of(start);
			for (int degree = 1; degree <= depth && !frontier.isEmpty(); degree++) {
				List<Vertex> next = new ArrayList<>();
				for (Vertex vertex : frontier) {
					for (Iterator<Edge> it = vertex.edges(Direction.BOTH); it.hasNext();) {
						Edge edge = it.next();
						Vertex other = edge.outVertex().equals(vertex) ? edge.inVertex() : edge.outVertex();
						int hop = degree;
						if (followed.contains(edge.id()) || (traversal != null && !traversal.evaluate(name -> edgeValue(edge, vertex, other, name, hop)))) {
							continue;
						}
						followed.add(edge.id());
						edge(edge, nodes);
						if (visited.add(other.id()) && (end == null || !end.evaluate(name -> nodeValue(other, name, hop)))) {
							next.add(other);
						}
					}
				}
				frontier = next;
			}
		}
		return new TGResultSet(results);
	}

	private static Object nodeValue(Vertex vertex, String name, int degree) {
		switch (name) {
		case "@nodetype":
			return vertex.label();
		case "@degree":
			return degree;
		default:
			return value(vertex, name);
		}
	}

	/**
	 * The values a traversal condition names while the edge is followed from the given node.
	 */
	private static Object edgeValue(Edge edge, Vertex from, Vertex to, String name, int degree) {
		if (name.startsWith("@tonode.")) {
			return value(to, name.substring("@tonode.".length()));
		}
		switch (name) {
		case "@edgetype":
			return edge.label();
		case "@isfromedge":
			return edge.outVertex().equals(from) ? 1 : 0;
		case "@degree":
			return degree;
		case "@tonodetype":
			return to.label();
		default:
			return value(edge, name);
		}
	}

	private static Object value(Element element, String name) {
		Property<Object> property = element.property(name);
		return property.isPresent() ? property.value() : null;
	}

	private TGNode node(Vertex vertex, Map<Object, TGNode> nodes) {
		return nodes.computeIfAbsent(vertex.id(), id -> new TGNode(id, nodeTypes.get(vertex.label()), values(vertex)));
	}

	private TGEdge edge(Edge edge, Map<Object, TGNode> nodes) {
		return new TGEdge(edge.id(), edgeTypes.get(edge.label()), values(edge), node(edge.outVertex(), nodes), node(edge.inVertex(), nodes));
	}

	private static Map<String, Object> values(Element element) {
		Map<String, Object> values = new LinkedHashMap<>();
		element.properties().forEachRemaining(property -> values.put(property.key(), property.value()));
		return values;
	}

	private Vertex addVertex(String nodeType, Map<String, Object> values) {
		Vertex vertex = graph.addVertex(nodeType);
		for (Map.Entry<String, Object> value : values.entrySet()) {
			vertex.property(value.getKey(), value.getValue());
		}
		return vertex;
	}

	private static TGEntityType entityType(JSONObject json) {
		TGEntityType type = new TGEntityType(json.getString("name"));
		for (Object item : json.optJSONArray("attributes", new JSONArray())) {
			JSONObject attribute = (JSONObject) item;
			type.addAttributeDescriptor(new TGAttributeDescriptor(attribute.getString("name"), attribute.getString("type")));
		}
		return type;
	}

	private static String read(String url) throws Exception {
		if (url.startsWith("classpath:")) {
			try (InputStream in = TGConnection.class.getClassLoader().getResourceAsStream(url.substring("classpath:".length()))) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return new String(Files.readAllBytes(Paths.get(url)), StandardCharsets.UTF_8);
	}
}
