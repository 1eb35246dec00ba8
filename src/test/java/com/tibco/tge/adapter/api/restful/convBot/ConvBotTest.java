/*
 * Drives the conversational bot over /api/convbot as a UI client would, through the Conversation
 * helper. Conversation keeps the newest session object and posts it back with each new
 * userRequest, so calls must run in the order a user would make them. Each Conversation signs in
 * as a user named after its project, can create that project, and then fetches the opening
 * session. select, list and send chain those posts; at, choices, commands and greeting read the
 * newest dialogHistory entry and the bot's response. Tests assert the flow position as
 * dialogId/actionId/stage and the graph commands the bot returned; the "GraphDB Viewer" and
 * "GraphDB Gremlin" projects are used without being created.
 */
package com.tibco.tge.adapter.api.restful.convBot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.tge.TestServer;
import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.ConversationImpl;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.DialogImpl;
import com.tibco.tge.adapter.web.security.jwt.SignInStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every bot job over HTTP, as a user of the UI runs it: the session that the server answers is
 * posted back with a new user request.
 */
class ConvBotTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * The session field is the only state: each post sends it with a new userRequest and replaces
	 * it with the server's answer data, so every post carries the history the server last
	 * returned.
	 */
	private static class Conversation {
		final String project;
		final String token;
		JSONObject session;

		/**
		 * A new project on the viewer flow, or the named one, started by a user of its own.
		 */
		Conversation(String project, boolean create) throws Exception {
			// Only spaces are escaped for the URL path, as %20; the token is made from the raw
			// name, so each project is opened by a user of its own.
			this.project = project.replace(" ", "%20");
			this.token = SignInStandIn.token(project);
			if (create) {
				// The project is created under its raw name, spaces included.
				assertTrue(answer("PUT", "/project", new JSONObject().put("projectName", project)).getBoolean("success"));
			}
			// Fetches the opening session that the first post will send back.
			session = data(answer("GET", "/conversation/" + this.project, null));
		}

		/**
		 * Every path is relative to /api/convbot and uses this conversation's token; a failed
		 * answer is returned as parsed, not asserted, so tests can inspect errors.
		 */
		JSONObject answer(String method, String path, Object body) throws Exception {
			return new JSONObject(TestServer.send(method, "/api/convbot" + path, token, body).body());
		}

		/**
		 * Fails the test, with the whole answer as the message, unless success is true.
		 */
		JSONObject data(JSONObject answer) {
			assertTrue(answer.getBoolean("success"), answer.toString());
			return answer.getJSONObject("data");
		}

		/**
		 * Posts to the dialog of the newest history entry and puts userRequest into the existing
		 * session object before sending all of it. lastItem is true only for a JSONObject value
		 * whose own lastItem is true, and false for plain strings; type is always "String".
		 */
		JSONObject post(String key, Object value) throws Exception {
			JSONObject answer = answer("POST", "/conversation/" + project + "/" + state().getString("dialogId"), session.put("userRequest",
					new JSONObject().put("key", key).put("type", "String").put("value", value).put("lastItem", value instanceof JSONObject && ((JSONObject) value).optBoolean("lastItem"))));
			session = data(answer);
			return session;
		}

		Conversation send(String key, Object value) throws Exception {
			post(key, value);
			return this;
		}

		/**
		 * Each value is posted separately and in order, so select("query", "simple") answers two
		 * successive stages.
		 */
		Conversation select(String... values) throws Exception {
			for (String value : values) {
				send("select", value);
			}
			return this;
		}

		/**
		 * Posts one item per call and flags only the last with lastItem true, which tells the bot
		 * that the list is complete; with no items, nothing is posted.
		 */
		Conversation list(String... items) throws Exception {
			for (int i = 0; i < items.length; i++) {
				send("list", new JSONObject().put("item", items[i]).put("lastItem", i == items.length - 1));
			}
			return this;
		}

		/**
		 * The newest entry of dialogHistory; an empty history makes getJSONObject throw.
		 */
		JSONObject state() {
			JSONArray history = session.getJSONArray("dialogHistory");
			return history.getJSONObject(history.length() - 1);
		}

		/**
		 * Position as dialogId/actionId/stage, for example "query/query.simple/0".
		 */
		String at() {
			return state().getString("dialogId") + "/" + state().getString("actionId") + "/" + state().getInt("stage");
		}

		JSONObject response() {
			return session.getJSONObject("botResponseData").getJSONObject("value");
		}

		/**
		 * The values of the offered selectable actions, or an empty list when the response offers
		 * none.
		 */
		List<Object> choices() {
			List<Object> values = new ArrayList<>();
			JSONObject select = response().getJSONObject("userInput").optJSONObject("selectableActions");
			for (Object action : select != null ? select.getJSONArray("actions") : new JSONArray()) {
				values.add(((JSONObject) action).get("value"));
			}
			return values;
		}

		/**
		 * Arguments of the succeeded commands with the given name in the newest response only; a
		 * response without commands gives an empty list.
		 */
		List<JSONObject> commands(String command) {
			List<JSONObject> found = new ArrayList<>();
			JSONObject commands = response().optJSONObject("commands");
			for (Object item : commands != null ? commands.getJSONArray("succeed") : new JSONArray()) {
				if (command.equals(((JSONObject) item).getString("command"))) {
					found.add(((JSONObject) item).getJSONObject("arguments"));
				}
			}
			return found;
		}

		/**
		 * The greeting caption lines joined by single spaces; a null caption makes getJSONArray
		 * throw.
		 */
		String greeting() {
			return String.join(" ", session.getJSONArray("botGreetingCaption").toList().stream().map(Object::toString).toList());
		}
	}

	/**
	 * Runs a whole simple query: menu choice query, then simple, then the query lines as a list,
	 * depth "1" as text, and a confirming "yes".
	 */
	private static Conversation simpleQuery(Conversation conversation, String... queryString) throws Exception {
		return conversation.select("query", "simple").list(queryString).send("text", "1").select("yes");
	}

	@Test
	void startGreetsWithTheMenuAndRefusesASecondUser() throws Exception {
		// The shared project is opened without creating it, and starts at stage 0 of main's
		// default action.
		Conversation conversation = new Conversation("GraphDB Viewer", false);
		assertEquals("main/default/0", conversation.at());
		assertTrue(conversation.greeting().contains("GraphDB Viewer"));
		assertEquals(List.of("entity", "metadata", "query"), conversation.choices().stream().map(Object::toString).sorted().toList());
		assertTrue(conversation.response().has("conversationHistory"));
		// A second user with a token for another name asks for the same project and is refused
		// with success false.
		JSONObject refused = new JSONObject(TestServer.send("GET", "/api/convbot/conversation/GraphDB%20Viewer", SignInStandIn.token("intruder"), null).body());
		assertFalse(refused.getBoolean("success"));
	}

	@Test
	void metadataGraph() throws Exception {
		// Seven createEntity and seven createRelation commands, matching the seven node types and
		// the seven edge types the metadata lists.
		Conversation conversation = new Conversation("metadata job", true).select("metadata", "fetchMetadata");
		assertEquals("main/backToMain/0", conversation.at());
		assertEquals(7, conversation.commands("createEntity").size());
		assertEquals(7, conversation.commands("createRelation").size());
		assertTrue(conversation.commands("createAttribute").stream().anyMatch(attribute -> "_type".equals(attribute.get("attributeName"))));
	}

	@Test
	void simpleQueryOverSeveralItems() throws Exception {
		Conversation conversation = new Conversation("simple query job", true).select("query", "simple");
		// With lastItem false, the stage stays at 0 and no greeting caption is sent until the list
		// is finished.
		conversation.send("list", new JSONObject().put("item", "@nodetype = 'airport'").put("lastItem", false));
		assertEquals("query/query.simple/0", conversation.at());
		assertTrue(conversation.session.isNull("botGreetingCaption"));
		conversation.send("list", new JSONObject().put("item", "and uuid = 'JFK'").put("lastItem", true)).send("text", "1");
		// After the last item and a depth of 1, stage 2 waits for the confirmation.
		assertEquals("query/query.simple/2", conversation.at());
		conversation.select("yes");
		// Entity names are the type, an underscore and the node id, so split("_")[0] keeps the
		// type; airport JFK comes with two Route nodes.
		assertEquals(List.of("Route", "Route", "airport"), conversation.commands("createEntity").stream().map(entity -> entity.getString("entityName").split("_")[0]).sorted().toList());
		assertEquals(2, conversation.commands("createRelation").size());

		// Answering "no" returns to main without running the query, so the newest response has no
		// createEntity commands.
		conversation.select("query", "simple").list("@nodetype = 'Day'").send("text", "1").select("no");
		assertEquals("main/backToMain/0", conversation.at());
		assertTrue(conversation.commands("createEntity").isEmpty());
	}

	@Test
	void traversalQuery() throws Exception {
		// A traversal takes three lists, for the start query, the traversal condition and the end
		// condition, and then a depth of 2 as text; stage 4 waits for the confirmation.
		Conversation conversation = new Conversation("traversal query job", true).select("query", "traversal")
				.list("@nodetype = 'Day'", "and label = '2017-06-02'").list("@edgetype = 'flight_event'", "or @edgetype = 'flight_route'")
				.list("@nodetype = 'flight' and flightNumber = '1004'").send("text", "2");
		assertEquals("query/query.traversal/4", conversation.at());
		conversation.select("yes");
		assertEquals(List.of("Day", "Route", "flight", "flight"), conversation.commands("createEntity").stream().map(entity -> entity.getString("entityName").split("_")[0]).sorted().toList());
	}

	@Test
	void gremlinResultInTheGreeting() throws Exception {
		// The Gremlin result is echoed in the greeting, and its two Day nodes are also sent as
		// entities.
		Conversation conversation = new Conversation("GraphDB Gremlin", false).select("gremlin").send("text", "g.V().hasLabel('Day')").select("yes");
		assertTrue(conversation.greeting().contains("2017-06-02"));
		assertEquals(2, conversation.commands("createEntity").size());
		conversation.select("gremlin").send("text", "g.V().hasLabel('Day').count()").select("yes");
		// A query that ends in a count is shown as a values object instead of as nodes.
		assertTrue(conversation.greeting().contains("{\"values\":[2]}"));
	}

	@Test
	void entityInsertionThenFoundByKey() throws Exception {
		// After "insert", the node types are offered, and choosing one offers only its key
		// attributes.
		Conversation conversation = new Conversation("insertion job", true).select("entity", "insert");
		assertTrue(conversation.choices().containsAll(List.of("airport", "pnr", "Route")));
		conversation.select("airport");
		assertEquals(List.of("uuid"), conversation.choices());
		conversation.select("uuid").send("text", "ORD");
		assertEquals("entity.insertion/insertEntity.setAttribute/0", conversation.at());
		// Setting the key value yields one renameEntity command for the entity being built.
		assertEquals(1, conversation.commands("renameEntity").size());
		// Each extra attribute takes "yes", then the attribute name, then its value as text; the
		// value "O'Hare International" carries a quote through the whole flow.
		conversation.select("yes", "_type").send("text", "airport").select("yes", "name").send("text", "O'Hare International");
		assertEquals("entity.insertion/insertEntity.insertion/0", conversation.at());
		conversation.select("yes");
		assertEquals(1, conversation.commands("createEntity").size());

		// The inserted airport is read back through the REST API by its key.
		JSONObject found = TestServer.call("GET", "/api/tgdb/node/airport?uuid=ORD", null).getJSONObject("data");
		assertEquals("O'Hare International", found.getJSONArray("nodes").getJSONObject(0).getJSONObject("attributes").getString("name"));
	}

	@Test
	void entityByKeyWithDepth() throws Exception {
		Conversation conversation = new Conversation("get job", true).select("entity", "get", "Route");
		// Key attributes are offered in primary key order, but they may be answered in any order,
		// as below with destination first; the last text is the depth.
		assertEquals(List.of("origin", "destination"), conversation.choices());
		conversation.select("destination").send("text", "SFO").select("origin").send("text", "LAX").send("text", "1");
		assertEquals("entity.get/getEntity.issueRequest/1", conversation.at());
		conversation.select("yes");
		assertEquals(List.of("Route", "airport", "flight"), conversation.commands("createEntity").stream().map(entity -> entity.getString("entityName").split("_")[0]).sorted().toList());
	}

	@Test
	void entityDialogsAfterAnUnfinishedInsertion() throws Exception {
		Conversation conversation = new Conversation("unfinished insertion job", true).select("entity", "insert", "airport", "uuid").send("text", "MIA");
		assertEquals("entity.insertion/insertEntity.setAttribute/0", conversation.at());
		// Restoring history entry 1 leaves the half-finished insertion and returns to the entity
		// menu, where "get" works.
		conversation.post("restore", new JSONObject().put("sn", 1));
		conversation.select("get", "Route");
		assertEquals(List.of("origin", "destination"), conversation.choices());
		conversation.select("destination").send("text", "SFO").select("origin").send("text", "LAX").send("text", "1").select("yes");
		// After a second restore, inserting a pnr offers recordLocator, the pnr's own key, and not
		// the airport's key from the abandoned insertion.
		conversation.post("restore", new JSONObject().put("sn", 1));
		conversation.select("insert", "pnr");
		assertEquals(List.of("recordLocator"), conversation.choices());
	}

	@Test
	void clicksShowDetailsThenGoBackOrTraverse() throws Exception {
		Conversation conversation = simpleQuery(new Conversation("click job", true), "@nodetype = 'airport' and uuid = 'BOS'");
		// Maps entity ids to names, because click commands name the ends of a relation by entity
		// name while createRelation gives their ids.
		Map<String, String> names = new HashMap<>();
		for (JSONObject entity : conversation.commands("createEntity")) {
			names.put(entity.getString("entityId"), entity.getString("entityName"));
		}
		JSONObject relation = conversation.commands("createRelation").get(0);
		// The airport entity is the one named "airport_" followed by its node id.
		String airport = names.values().stream().filter(name -> name.startsWith("airport_")).findFirst().get();
		// Choosing "query" stops at workOnQuery, the stage where the click commands below are
		// accepted.
		conversation.select("query");
		assertEquals("query/workOnQuery/0", conversation.at());

		// Clicking an entity moves to uiAction and sends its details under graph.entity.
		conversation.send("command", new JSONObject().put("name", "clickEntity").put("component", new JSONObject().put("entityName", airport)));
		assertEquals("uiAction/handleentityAction/0", conversation.at());
		// The regex pulls the value BOS out of the serialized attributes; if BOS is not there,
		// replaceAll leaves the whole string and the assertion fails.
		assertEquals("BOS", conversation.response().getJSONObject("graph").getJSONObject("entity").getJSONArray("attributes").toString().replaceAll(".*\"value\":\"(BOS)\".*", "$1"));
		conversation.select("back");
		assertEquals("query/workOnQuery/0", conversation.at());

		// A relation is named by its relation name and the names of its two ends; this uses the
		// first relation sent and assumes it is a route_origin relation.
		conversation.send("command", new JSONObject().put("name", "clickRelation").put("component", new JSONObject().put("relationName", "route_origin")
				.put("sourceEntityName", names.get(relation.getString("sourceEntityId"))).put("targetEntityName", names.get(relation.getString("targetEntityId")))));
		assertEquals(relation.getString("relationId"), conversation.response().getJSONObject("graph").getJSONObject("relation").getString("id"));
		conversation.select("back");

		String airportId = airport.substring("airport_".length());
		// An attribute is identified by its entity's node id, an underscore and the attribute
		// name, here the airport id followed by "_uuid".
		conversation.send("command", new JSONObject().put("name", "clickAttribute").put("component", new JSONObject().put("entityName", airport).put("attributeId", airportId + "_uuid")));
		assertTrue(conversation.greeting().contains("uuid"));
		conversation.select("back");
		assertEquals("query/workOnQuery/0", conversation.at());

		// From a clicked entity, "traverse" asks for a depth, and "2" then leads to stage 1 of the
		// traverse action.
		conversation.send("command", new JSONObject().put("name", "clickEntity").put("component", new JSONObject().put("entityName", airport))).select("traverse").send("text", "2");
		assertEquals("entity.traverse/traverse/1", conversation.at());
		conversation.select("yes");
		// distinct is applied because the traversal returns several entities of the same type.
		assertEquals(List.of("Route", "airport", "flight"), conversation.commands("createEntity").stream().map(entity -> entity.getString("entityName").split("_")[0]).distinct().sorted().toList());
	}

	@Test
	void systemActionNamedByItsActionsAlone() throws Exception {
		// Reads the Gremlin flow from the classpath and adds a system action that has only an
		// "actions" member and no name of its own.
		JSONObject flow = new JSONObject(new String(getClass().getResourceAsStream("/conversations/TGDBGremlin.json").readAllBytes(), StandardCharsets.UTF_8));
		flow.getJSONObject("systemActions").put("home", new JSONObject().put("actions", new JSONArray().put("backToMain")));
		Dialog main = new ConversationImpl("home flow").fromJson(flow).getDialog("main");
		// After parsing, the main dialog holds that system action under the key of its single
		// action, backToMain.
		assertTrue(((DialogImpl) main).getSystemActions().containsKey("backToMain"));
	}

	@Test
	void choiceNotOfferedRepeatsTheStage() throws Exception {
		Conversation conversation = new Conversation("error job", true).select("query");
		// A choice that is not offered sets errorCode 100 and keeps the same stage and choices;
		// the next valid choice sets errorCode back to 0.
		conversation.select("nonsense");
		assertEquals(100, conversation.session.getInt("errorCode"));
		assertEquals("query/workOnQuery/0", conversation.at());
		assertEquals(List.of("backToMainManual", "simple", "traversal"), conversation.choices().stream().map(Object::toString).sorted().toList());
		conversation.select("simple");
		assertEquals(0, conversation.session.getInt("errorCode"));
		assertEquals("query/query.simple/0", conversation.at());
	}

	@Test
	void restoreAndFavoriteFromTheHistory() throws Exception {
		Conversation conversation = new Conversation("history job", true).select("query", "simple");
		// Marking history entry 1 as favorite does not move the flow; the mark shows in
		// conversationHistory at index 1.
		JSONObject favorite = conversation.post("favorite", new JSONObject().put("sn", 1).put("on", true));
		assertEquals("query/query.simple/0", conversation.at());
		assertTrue(favorite.getJSONObject("botResponseData").getJSONObject("value").getJSONArray("conversationHistory").getJSONObject(1).getBoolean("favorite"));
		// Restoring entry 1 returns to the stage that entry recorded, workOnQuery, where
		// "traversal" can be chosen instead of the earlier "simple".
		conversation.post("restore", new JSONObject().put("sn", 1));
		assertEquals("query/workOnQuery/0", conversation.at());
		assertTrue(conversation.greeting().contains("simple query"));
		conversation.select("traversal");
		assertEquals("query/query.traversal/0", conversation.at());
	}

	@Test
	void projectsAndGraphLayout() throws Exception {
		Conversation conversation = new Conversation("projects job", true);
		// Creating a project without a name answers error code 1000.
		assertEquals(1000, conversation.answer("PUT", "/project", new JSONObject()).getJSONObject("error").getInt("code"));
		conversation.data(conversation.answer("PUT", "/project", new JSONObject().put("projectName", "layout job")));
		assertTrue(conversation.answer("GET", "/projects", null).getJSONArray("data").toString().contains("\"layout job\""));
		// Renames the project by POST; the old path still finds it afterwards and reports the new
		// name.
		conversation.data(conversation.answer("POST", "/project/layout%20job", new JSONObject().put("projectName", "renamed")));
		assertEquals("renamed", conversation.data(conversation.answer("GET", "/project/layout%20job", null)).getString("projectName"));
		// The graph layout is stored per project and read back unchanged.
		assertTrue(conversation.answer("POST", "/graph/layout%20job", new JSONObject().put("zoom", 2)).getBoolean("success"));
		assertEquals(2, conversation.data(conversation.answer("GET", "/graph/layout%20job", null)).getInt("zoom"));
		// After the delete, the same path no longer answers success.
		assertTrue(conversation.answer("DELETE", "/project/layout%20job", null).getBoolean("success"));
		assertFalse(conversation.answer("GET", "/project/layout%20job", null).getBoolean("success"));
	}
}
