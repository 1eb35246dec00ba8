/*
 * Exercises the graph REST API end to end against the program started once by TestServer: search,
 * metadata, Gremlin, node lookup by key and node insertion. It also covers the RESTFulQueryHelper
 * client and the ModelTransformHelper transforms that turn answers into a Concept. Requests go
 * either through TestServer.call with a path, or through the helper with a full URL built on TGDB.
 * Answers carry a "data" object whose "nodes" and "edges" arrays are flattened by values into
 * sorted string sets, so assertions ignore order. All tests share one server and its data, and
 * nothing removes the passenger that one test inserts.
 */
package com.tibco.tgdb.restful;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.tgdb.restful.client.RESTFulQueryHelper;
import com.tibco.tgdb.terminal.model.Concept;
import com.tibco.tgdb.terminal.model.Entity;
import com.tibco.tgdb.terminal.model.Relation;
import com.tibco.tgdb.terminal.utility.ModelTransformHelper;
import com.tibco.tge.TestServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TGDBRestServiceTest {

	/**
	 * Full base URL, needed because RESTFulQueryHelper takes whole URLs rather than paths relative
	 * to TestServer.BASE.
	 */
	private static final String TGDB = TestServer.BASE + "/api/tgdb";

	/**
	 * TestServer.start only deploys on its first call, so every test class can call it here
	 * without starting a second server.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Builds {"query":{queryString,traversalCondition,endCondition},"traversalDepth":depth};
	 * org.json's put drops a key whose value is null, so null conditions are left out of the body
	 * rather than sent as null.
	 */
	private static JSONObject search(String queryString, String traversalCondition, String endCondition, int depth) throws Exception {
		JSONObject query = new JSONObject().put("queryString", queryString).put("traversalCondition", traversalCondition).put("endCondition", endCondition);
		return TestServer.call("POST", "/api/tgdb/search", new JSONObject().put("query", query).put("traversalDepth", depth));
	}

	private static JSONObject gremlin(String gremlin) throws Exception {
		return TestServer.call("POST", "/api/tgdb/gremlin", new JSONObject().put("query", new JSONObject().put("gremlinString", gremlin)));
	}

	/**
	 * Reads the field from the item itself, or else from its "attributes" object. A node lacking
	 * the attribute yields opt's null, which String.valueOf turns into the string "null"; that is
	 * why several expected sets contain "null". The TreeSet merges duplicates and sorts the
	 * values.
	 */
	private static Set<String> values(JSONArray items, String field) {
		Set<String> values = new TreeSet<>();
		for (Object item : items) {
			JSONObject object = (JSONObject) item;
			values.add(String.valueOf(object.has(field) ? object.get(field) : object.getJSONObject("attributes").opt(field)));
		}
		return values;
	}

	@Test
	void searchWithQueryStringOnly() throws Exception {
		// The trailing semicolon in the query string is accepted, and depth 0 returns the matched
		// node alone with no edges.
		JSONObject data = search("@nodetype = 'pnr' and recordLocator = 'ABC123';", null, null, 0).getJSONObject("data");
		assertEquals(Set.of("ABC123"), values(data.getJSONArray("nodes"), "recordLocator"));
		assertEquals(0, data.getJSONArray("edges").length());
	}

	@Test
	void searchWithTraversalEndConditionAndDepth() throws Exception {
		// Walks from pnr ABC123 over pnr_flight and flight_route edges for at most two hops, and
		// ends a path where it meets flight 1003.
		JSONObject data = search("@nodetype = 'pnr' and recordLocator = 'ABC123'", "@edgetype = 'pnr_flight' or @edgetype = 'flight_route'",
				"@nodetype = 'flight' and flightNumber = '1003'", 2).getJSONObject("data");
		assertEquals(Set.of("pnr", "flight", "Route"), values(data.getJSONArray("nodes"), "type"));
		assertEquals(Set.of("pnr_flight", "flight_route"), values(data.getJSONArray("edges"), "type"));
		// flight 1001 leads on to its route and to the other pnr on it; flight 1003 ends the path
		assertEquals(Set.of("ABC123", "MNO345", "null"), values(data.getJSONArray("nodes"), "recordLocator"));
		// Four edges in total are reached along those two edge types.
		assertEquals(4, data.getJSONArray("edges").length());
	}

	@Test
	void metadataListsTypesKeysAndEnds() throws Exception {
		JSONObject data = TestServer.call("GET", "/api/tgdb/metadata", null).getJSONObject("data");
		// Exactly seven node types are expected, compared as a set of names.
		assertEquals(Set.of("Day", "Leg", "flight", "Route", "airport", "pnr", "passenger"), values(data.getJSONArray("nodeTypes"), "name"));
		for (Object nodeType : data.getJSONArray("nodeTypes")) {
			if ("Route".equals(((JSONObject) nodeType).get("name"))) {
				// A list comparison rather than a set, so the primary key must come back in the
				// order origin, destination.
				assertEquals(List.of("origin", "destination"), ((JSONObject) nodeType).getJSONArray("primaryKey").toList());
				assertEquals(Set.of("string"), values(((JSONObject) nodeType).getJSONArray("attributes"), "type"));
			}
		}
		// Matches the serialized form of the pnr_passenger edge type, which has pnr and passenger
		// as its ends and an empty attribute list.
		assertTrue(data.getJSONArray("edgeTypes").toString().contains("{\"fromNodeType\":\"pnr\",\"name\":\"pnr_passenger\",\"toNodeType\":\"passenger\",\"attributes\":[]}"));
	}

	@Test
	void gremlinAnswersNodesValuesOrAnError() throws Exception {
		// A traversal that yields vertices answers under "nodes"; a query that ends in values
		// answers under "values" as a plain list, and order() fixes that list's order.
		assertEquals(Set.of("2017-06-01", "2017-06-02"), values(gremlin("g.V().hasLabel('Day')").getJSONObject("data").getJSONArray("nodes"), "label"));
		assertEquals(List.of("2017-06-01", "2017-06-02"), gremlin("g.V().hasLabel('Day').values('label').order()").getJSONObject("data").getJSONArray("values").toList());
		// A query that does not parse comes back as an answer with success false and an error
		// message, not as a failed HTTP call.
		JSONObject malformed = gremlin("g.V(.hasLabel(");
		assertFalse(malformed.getBoolean("success"));
		assertNotNull(malformed.getJSONObject("error").getString("message"));
	}

	@Test
	void nodeByKeyWithDepth() throws Exception {
		// Depth 1 adds the neighbours of pnr DEF456; those neighbours have no recordLocator, and
		// the pnr has no uuid, hence the "null" entries in both sets.
		JSONObject data = TestServer.call("GET", "/api/tgdb/node/pnr?recordLocator=DEF456&traversalDepth=1", null).getJSONObject("data");
		assertEquals(Set.of("DEF456", "null"), values(data.getJSONArray("nodes"), "recordLocator"));
		assertEquals(Set.of("ann.lee", "B610022017-06-01", "null"), values(data.getJSONArray("nodes"), "uuid"));
	}

	@Test
	void insertedNodeIsFoundByKey() throws Exception {
		// "_type" names the node type inside the properties; the assertion below checks that it is
		// not stored as an attribute of the node.
		JSONObject properties = new JSONObject().put("uuid", "zoe.park").put("firstName", "Zoe").put("lastName", "Park").put("_type", "passenger");
		JSONObject inserted = new JSONObject(RESTFulQueryHelper.put(TGDB + "/node/passenger", new JSONObject().put("properties", properties)));
		assertEquals(Set.of("zoe.park"), values(inserted.getJSONObject("data").getJSONArray("nodes"), "uuid"));
		Map<String, List<String>> params = new HashMap<>();
		params.put("uuid", List.of("zoe.park"));
		// List.of rejects null elements, so Arrays.asList is used to pass a parameter whose only
		// value is null.
		params.put("traversalDepth", Arrays.asList((String) null));
		JSONArray found = new JSONObject(RESTFulQueryHelper.get(TGDB + "/node/passenger", params)).getJSONObject("data").getJSONArray("nodes");
		assertEquals(1, found.length());
		assertFalse(found.getJSONObject(0).getJSONObject("attributes").has("_type"));
	}

	@Test
	void helperFailsOnAnotherStatus() {
		// A request to an unmapped path must make the helper throw a RuntimeException instead of
		// returning a body.
		assertThrows(RuntimeException.class, () -> RESTFulQueryHelper.get(TGDB + "/nothing", null));
	}

	@Test
	void queryResultBecomesAConceptOfTheGraph() throws Exception {
		JSONObject answer = new JSONObject(RESTFulQueryHelper.get(TGDB + "/node/pnr", Map.of("recordLocator", List.of("ABC123"), "traversalDepth", List.of("1"))));
		// ModelTransformHelper gives a JSON form that Concept.fromJson reads back; the cast is
		// needed because fromJson is not declared to return Concept.
		Concept concept = (Concept) new Concept().fromJson(ModelTransformHelper.queryResultToConcept(answer));
		JSONObject data = answer.getJSONObject("data");
		assertEquals(data.getJSONArray("nodes").length(), concept.getEntities().size());
		assertEquals(data.getJSONArray("edges").length(), concept.getRelations().size());
		String pnrId = String.valueOf(data.getJSONArray("nodes").getJSONObject(0).get("id"));
		// Entities made from query results are named by node type, an underscore and the node id,
		// for example "pnr_" followed by the first node's id.
		Entity pnr = concept.getEntityByName("pnr_" + pnrId);
		assertEquals("pnr", pnr.getType());
		assertEquals("ABC123", pnr.getAttributeByName("recordLocator").getValue());
		// At depth 1, the pnr ABC123 is the source of four relations.
		assertEquals(4, concept.getRelationsByFromName(pnr.getName()).size());
		Set<String> attributeIds = new TreeSet<>();
		for (Entity entity : concept.getEntities().values()) {
			for (String attributeId : entity.getAttributes().keySet()) {
				// Set.add returns false for an attribute id already seen, so any id shared by two
				// entities fails the test and is shown as the message.
				assertTrue(attributeIds.add(attributeId), attributeId);
			}
		}
	}

	@Test
	void metadataBecomesAConceptOfTypes() throws Exception {
		// From metadata, each node type becomes an entity named after the type, with its primary
		// key as the key and a "_type" attribute added beside the declared ones.
		Concept concept = (Concept) new Concept().fromJson(ModelTransformHelper.metadataToConcept(new JSONObject(RESTFulQueryHelper.get(TGDB + "/metadata", null))));
		Entity route = concept.getEntityByName("Route");
		assertEquals(List.of("origin", "destination"), route.getKey());
		assertEquals("string", route.getAttributeByName("origin").getType());
		assertNotNull(route.getAttributeByName("_type").getType());
		// A relation is looked up by its own name together with the names of its from and to
		// entities.
		Relation routeOrigin = concept.getRelationByNames("route_origin", "Route", "airport");
		assertEquals("airport", routeOrigin.getTo().getName());
		// Seven relations, one per edge type in the metadata.
		assertEquals(7, concept.getRelations().size());
	}
}
