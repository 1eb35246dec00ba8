/*
 * Answers clicks on an entity, relation or attribute of the graph on show. It finds the clicked
 * element in the active Concept, remembers it in fields exposed by getters, and writes its details
 * into the bot response through the UIDataBuilder methods. The active graph is found in two steps
 * through project user data: first the key stored as "activeGraph", then the Concept under that
 * key. prepare and execute do the same work and print, rather than rethrow, any failure.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tgdb.terminal.model.Attribute;
import com.tibco.tgdb.terminal.model.Concept;
import com.tibco.tgdb.terminal.model.Entity;
import com.tibco.tgdb.terminal.model.Relation;
import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;

import java.util.Map;

public class UIActionHandler extends UIDataBuilder {
	/**
	 * Holds the selection from the most recent click. Each branch overwrites only the fields it
	 * uses, so values from an earlier click of another kind stay visible through the getters.
	 */
	private String relationName = null;
	private String sourceEntityName = null;
	private String targetEntityName = null;
	private Entity targetEntity = null;
	private Entity relatedEntity = null;
	private Relation targetRelation = null;
	private Attribute targetAttribute = null;
	
	public Attribute getAttribute() {
		return targetAttribute;
	}
	
	public Entity getEntity() {
		return targetEntity;
	}
	
	public Entity getRelatedEntity() {
		return relatedEntity;
	}
	
	public Relation getRelation() {
		return targetRelation;
	}
	
	/**
	 * userRequest.value must be a Map, because the cast sits outside the try, and it is used only
	 * for logging.
	 */
	@Override
	public void prepare(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponseData, Map<String, Object> arguments)
			throws Exception {
		String taskId = task.getId();
		String key = userRequest.key;
		String type = userRequest.type;
		Map<String,Object> value = (Map<String,Object>)userRequest.value;
		System.out.println("****[UIActionHandler::prepare] dialogId = "+dialogId+", actionId = "+actionId
				+", taskId = "+taskId+", key = "+key+", type = "+type+", value = "+value);
		try {
			handleSimpleAction(dialogId, actionId, task, userRequest, botResponse, arguments);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("****[UIActionHandler::prepare] botResponseData = "+botResponse.value);
	}
 
	@Override
	protected void execute(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponse, Map<String, Object> arguments) throws Exception {
		String taskId = task.getId();
		String key = userRequest.key;
		String type = userRequest.type;
		Object value = userRequest.value;
		System.out.println("****[UIActionHandler::execute] dialogId = "+dialogId+", actionId = "+actionId
				+", taskId = "+taskId+", key = "+key+", type = "+type+", value = "+value);
		
		try {
			handleSimpleAction(dialogId, actionId, task, userRequest, botResponse, arguments);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("****[UIActionHandler::execute] botResponseData = "+botResponse.value);
	}
	
	/**
	 * Acts only when dialogId is "uiAction" and the action and task ids match one of three pairs;
	 * otherwise it only logs. The names and ids of the clicked element come from the component
	 * map, not from the request. The data map is the caller's arguments map.
	 */
	private void handleSimpleAction(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse, Map<String, Object> data) throws Exception {
		String taskId = task.getId();
		if ("uiAction".equals(dialogId)) {
			String activeGraphKey = (String) project.getUserData("activeGraph");
			Concept activeGraph = (Concept) project.getUserData(activeGraphKey);
			if ("handleentityAction".equals(actionId)){
				if ("confirmClickEntity".equals(taskId)) {
					// Show Entity
					targetEntityName = (String) component.get("entityName");
					// The clicked entity also becomes the Concept's focused entity, which the
					// relation and attribute branches leave unchanged.
					targetEntity = activeGraph.getEntityByName(targetEntityName);
					activeGraph.setFocusedEntity(targetEntity);
					buildEntityData(activeGraph, targetEntityName, botResponse);
				}
			} else if ("handlerelationAction".equals(actionId)){
				if ("confirmClickRelation".equals(taskId)) {
					// Show entity for relation
					relationName = (String) component.get("relationName");
					sourceEntityName = (String) component.get("sourceEntityName");
					targetEntityName = (String) component.get("targetEntityName");
					targetRelation = activeGraph.getRelationByNames(relationName, sourceEntityName, targetEntityName);
					// The relation's from side is stored as the target entity and its to side as
					// the related entity.
					targetEntity = targetRelation.getFrom();
					relatedEntity = targetRelation.getTo();
					buildRelationData(activeGraph, relationName, sourceEntityName, targetEntityName, botResponse);
				}
			} else if ("handleattributeAction".equals(actionId)){
				if ("confirmClickAttribute".equals(taskId)) {
					// Show Entity for Attribute
					targetEntityName = (String) component.get("entityName");
					String attributeId = (String) component.get("attributeId");
					// The attribute is looked up by id here, but buildAttributeData finds it again
					// by name, so the data shown is the entity's attribute with that name.
					targetAttribute = activeGraph.getEntityByName(targetEntityName).getAttribute(attributeId);
					String attributeName = targetAttribute.getName();
					buildAttributeData(activeGraph, targetEntityName, attributeName, botResponse);
					
					// Returns the attribute name to the caller under "target" in the arguments
					// map.
					data.put("target", attributeName);
				}
			}
		}
		System.out.println("****[UIActionHandler::handleSimpleAction] botResponseData = "+botResponse.value);
	}
	
	@Override
	protected void redirect(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponseData,
			Map<String, Object> arguments) throws Exception {
		super.redirect(dialogId, actionId, task, userRequest, botResponse, previousBotResponseData, arguments);
	}

}
