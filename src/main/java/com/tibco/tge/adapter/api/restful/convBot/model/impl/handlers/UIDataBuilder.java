/*
 * Turns parts of a Concept graph into nested maps of plain values and puts them into the bot
 * response under "graph". Each protected build method calls one private serve method, for an
 * entity, a relation or one attribute of an entity, and stores the map it returns. populateMapData
 * adds a field only when its value is non-null, so an absent key means a null value.
 * UIActionHandler supplies the Concept and the names taken from the element that was clicked.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tgdb.terminal.model.Attribute;
import com.tibco.tgdb.terminal.model.Concept;
import com.tibco.tgdb.terminal.model.Entity;
import com.tibco.tgdb.terminal.model.Relation;
import com.tibco.tge.adapter.api.restful.convBot.model.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UIDataBuilder extends AbstractTaskHandler {
	
	/**
	 * botResponse.value must already be a HashMap or the cast throws ClassCastException, here as
	 * in the other two build methods. An existing "graph" entry is replaced.
	 */
	protected void buildEntityData(Concept concept, String entityName, Content botResponse) {
		Map<String, Object> botResponseData = (HashMap<String, Object>)botResponse.value;
		
		Map<String, Object> graphData = serveEntityData(concept, entityName);
		botResponseData.put("graph", graphData);
	}
	
	protected void buildRelationData(Concept concept, String relationName, String sourceEntityName,
			String targetEntityName, Content botResponse) {
		Map<String, Object> botResponseData = (HashMap<String, Object>)botResponse.value;
		
		Map<String, Object> graphData = serveRelationData(concept, relationName, sourceEntityName, targetEntityName);
		botResponseData.put("graph", graphData);
	}
	
	protected void buildAttributeData(Concept concept, String entityName, String attributeName, Content botResponse) {
		Map<String, Object> botResponseData = (HashMap<String, Object>)botResponse.value;
		
		Map<String, Object> graphData = serveAttributeData(concept, entityName, attributeName);
		botResponseData.put("graph", graphData);
	}

	/**
	 * Builds {"entity": {id, name, key, status, definition, attributes, relations}}, where status
	 * is stored as its code(). Attributes lists every attribute as id, name, type and value.
	 * Relations lists those whose from side is this entity, then those whose to side is it, each
	 * with both ends' ids and names and a status code. entityName must name an entity of the
	 * concept, since the lookup result is used without a null check.
	 */
	private Map<String, Object> serveEntityData(Concept concept, String entityName) {
		Map<String, Object> graphData = new HashMap<>();
		// entity
		Map<String, Object> entityData = new HashMap<>();
		Entity entity = concept.getEntityByName(entityName);
		populateMapData(entityData, "id", entity.getId());
		populateMapData(entityData, "name", entity.getName());
		populateMapData(entityData, "key", entity.getKey());
		populateMapData(entityData, "status", entity.getStatus().code());
		populateMapData(entityData, "definition", entity.getDefinition());
		List<Object> attributesData = new ArrayList<Object>();
		for (Attribute attribute : entity.getAttributes().values()) {
			Map<String, Object> attributeData = new HashMap<>();
			populateMapData(attributeData, "id", attribute.getId());
			populateMapData(attributeData, "name", attribute.getName());
			populateMapData(attributeData, "type", attribute.getType());
			populateMapData(attributeData, "value", attribute.getValue());
			attributesData.add(attributeData);
		}
		entityData.put("attributes", attributesData);
		List<Object> relationsData = new ArrayList<>();
		// A null list from either relation lookup counts as no relations, and the "relations" key
		// is still written, possibly empty.
		if (concept.getRelationsByFromName(entityName)!=null) {
			for (Relation relation : concept.getRelationsByFromName(entityName)) {
				Map<String, Object> relationData = new HashMap<>();
				populateMapData(relationData, "id", relation.getId());
				populateMapData(relationData, "name", relation.getName());
				populateMapData(relationData, "sourceEntityId", relation.getFrom().getId());
				populateMapData(relationData, "sourceEntityName", relation.getFrom().getName());
				populateMapData(relationData, "targetEntityId", relation.getTo().getId());
				populateMapData(relationData, "targetEntityName", relation.getTo().getName());
				populateMapData(relationData, "status", relation.getStatus().code());
				relationsData.add(relationData);
			}
		}
		if (concept.getRelationsByToName(entityName)!=null) {
			for (Relation relation : concept.getRelationsByToName(entityName)) {
				Map<String, Object> relationData = new HashMap<>();
				populateMapData(relationData, "id", relation.getId());
				populateMapData(relationData, "name", relation.getName());
				populateMapData(relationData, "sourceEntityId", relation.getFrom().getId());
				populateMapData(relationData, "sourceEntityName", relation.getFrom().getName());
				populateMapData(relationData, "targetEntityId", relation.getTo().getId());
				populateMapData(relationData, "targetEntityName", relation.getTo().getName());
				populateMapData(relationData, "status", relation.getStatus().code());
				relationsData.add(relationData);
			}
		}
		entityData.put("relations", relationsData);
		graphData.put("entity", entityData);
		return graphData;
	}

	/**
	 * Builds {"relation": {...}} with the same fields as each entry of an entity's relations, plus
	 * the relation's own attributes. The relation is found by its name and the names of both end
	 * entities.
	 */
	private Map<String, Object> serveRelationData(Concept concept, String relationName, String sourceEntityName,
			String targetEntityName) {
		Map<String, Object> graphData = new HashMap<>();
		// relation
		Relation relation = concept.getRelationByNames(relationName, sourceEntityName, targetEntityName);
		Map<String, Object> relationData = new HashMap<>();
		populateMapData(relationData, "id", relation.getId());
		populateMapData(relationData, "name", relation.getName());
		populateMapData(relationData, "sourceEntityId", relation.getFrom().getId());
		populateMapData(relationData, "sourceEntityName", relation.getFrom().getName());
		populateMapData(relationData, "targetEntityId", relation.getTo().getId());
		populateMapData(relationData, "targetEntityName", relation.getTo().getName());
		populateMapData(relationData, "status", relation.getStatus().code());
		List<Object> attributesData = new ArrayList<Object>();
		for (Attribute attribute : relation.getAttributes().values()) {
			Map<String, Object> attributeData = new HashMap<>();
			populateMapData(attributeData, "id", attribute.getId());
			populateMapData(attributeData, "name", attribute.getName());
			populateMapData(attributeData, "type", attribute.getType());
			populateMapData(attributeData, "value", attribute.getValue());
			attributesData.add(attributeData);
		}
		relationData.put("attributes", attributesData);
		graphData.put("relation", relationData);
		return graphData;
	}

	/**
	 * Builds {"entity": {id, name, key, attributes}} with a one-element attributes list that holds
	 * only the named attribute.
	 */
	private Map<String, Object> serveAttributeData(Concept concept, String entityName, String attributeName) {
		Map<String, Object> graphData = new HashMap<>();
		// entity
		Map<String, Object> entityData = new HashMap<>();
		Entity entity = concept.getEntityByName(entityName);
		// id and name are put directly, so unlike the other fields they appear even when null.
		entityData.put("id", entity.getId());
		entityData.put("name", entity.getName());
		populateMapData(entityData, "key", entity.getKey());
		List<Object> attributesData = new ArrayList<Object>();
		Map<String, Object> attributeData = new HashMap<>();
		// attributeName must belong to the entity, because the result is dereferenced on the next
		// line without a check.
		Attribute attribute = entity.getAttributeByName(attributeName); 
		populateMapData(attributeData, "id", attribute.getId());
		populateMapData(attributeData, "name", attribute.getName());
		populateMapData(attributeData, "type", attribute.getType());
		populateMapData(attributeData, "value", attribute.getValue());
		attributesData.add(attributeData);
		entityData.put("attributes", attributesData);
		graphData.put("entity", entityData);
		return graphData;
	}

	/**
	 * Skips null keys and values, so an entity without a definition, for example, has no
	 * "definition" key rather than a null one.
	 */
	private void populateMapData(Map<String, Object> map, String key, Object value) {
		if (key != null && value != null) {
			map.put(key, value);
		}
	}
	
}
