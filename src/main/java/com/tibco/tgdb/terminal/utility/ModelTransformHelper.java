package com.tibco.tgdb.terminal.utility;

import com.tibco.tgdb.terminal.model.Relation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the answers of the graph database's REST service into the JSON that Concept.fromJson
 * reads.
 */
public class ModelTransformHelper {

	/**
	 * One entity per node (named "<type>_<id>", holder type = node type, attribute values as
	 * strings) and one relation per edge (named by its type).
	 */
	public static JSONObject queryResultToConcept(JSONObject answer) {
		JSONObject data = answer.getJSONObject("data");
		Concept concept = new Concept();
		for (Object item : data.getJSONArray("nodes")) {
			JSONObject node = (JSONObject) item;
			String id = node.get("id").toString();
			String type = node.getString("type");
			JSONObject attributes = node.getJSONObject("attributes");
			JSONObject holder = concept.entity(id, type + "_" + id, type, null);
			for (String name : attributes.keySet()) {
				attribute(holder, id, name).put("value", attributes.get(name).toString());
			}
		}
		for (Object item : data.getJSONArray("edges")) {
			JSONObject edge = (JSONObject) item;
			JSONObject holder = concept.relation(edge.get("id").toString(), edge.getString("type"), edge.get("from").toString(), edge.get("to").toString());
			JSONObject attributes = edge.getJSONObject("attributes");
			for (String name : attributes.keySet()) {
				attribute(holder, edge.get("id").toString(), name).put("value", attributes.get(name).toString());
			}
		}
		return concept.json;
	}

	/**
	 * One entity per node type (named and keyed as the type, with its attributes and their types,
	 * plus "_type") and one relation per edge type between its node types.
	 */
	public static JSONObject metadataToConcept(JSONObject answer) {
		JSONObject data = answer.getJSONObject("data");
		Concept concept = new Concept();
		for (Object item : data.getJSONArray("nodeTypes")) {
			JSONObject nodeType = (JSONObject) item;
			String name = nodeType.getString("name");
			List<Object> key = new ArrayList<>(nodeType.getJSONArray("primaryKey").toList());
			JSONObject holder = concept.entity("nodeType_" + name, name, null, key);
			for (Object attribute : nodeType.getJSONArray("attributes")) {
				attribute(holder, "nodeType_" + name, ((JSONObject) attribute).getString("name")).put("type", ((JSONObject) attribute).getString("type"));
			}
			attribute(holder, "nodeType_" + name, "_type").put("type", "string");
		}
		for (Object item : data.getJSONArray("edgeTypes")) {
			JSONObject edgeType = (JSONObject) item;
			String name = edgeType.getString("name");
			JSONObject holder = concept.relation("edgeType_" + name, name, "nodeType_" + edgeType.getString("fromNodeType"), "nodeType_" + edgeType.getString("toNodeType"));
			for (Object attribute : edgeType.getJSONArray("attributes")) {
				attribute(holder, "edgeType_" + name, ((JSONObject) attribute).getString("name")).put("type", ((JSONObject) attribute).getString("type"));
			}
		}
		return concept.json;
	}

	/**
	 * Adds an attribute, with an id unique in the graph, to a holder and returns its JSON.
	 */
	private static JSONObject attribute(JSONObject holder, String ownerId, String name) {
		String id = ownerId + "_" + name;
		JSONObject attribute = new JSONObject().put("id", id).put("name", name);
		holder.getJSONObject("attributes").put(id, attribute);
		holder.getJSONObject("idByName").put(name, id);
		return attribute;
	}

	/**
	 * The six maps of a concept, filled as entities and relations are added.
	 */
	private static class Concept {
		final JSONObject json = new JSONObject();

		Concept() {
			for (String map : new String[] { "entities", "idByName", "nameById", "relations", "idByClientId", "clientIdById" }) {
				json.put(map, new JSONObject());
			}
		}

		JSONObject entity(String id, String name, String type, List<Object> key) {
			JSONObject holder = holder(type);
			json.getJSONObject("entities").put(id, new JSONObject().put("id", id).put("name", name).put("key", key != null ? new JSONArray(key) : null).put("attribueHolder", holder));
			json.getJSONObject("idByName").put(name, id);
			json.getJSONObject("nameById").put(id, name);
			return holder;
		}

		JSONObject relation(String id, String name, String fromId, String toId) {
			JSONObject holder = holder(null);
			json.getJSONObject("relations").put(id, new JSONObject().put("id", id).put("name", name).put("fromId", fromId).put("toId", toId).put("attribueHolder", holder));
			String clientId = Relation.constructClientID(name, json.getJSONObject("nameById").getString(fromId), json.getJSONObject("nameById").getString(toId));
			json.getJSONObject("idByClientId").put(clientId, id);
			json.getJSONObject("clientIdById").put(id, clientId);
			return holder;
		}

		private static JSONObject holder(String type) {
			return new JSONObject().put("_type", type).put("_sourceType", "local").put("_modelType", "data").put("attributes", new JSONObject()).put("idByName", new JSONObject());
		}
	}
}
