/*
 * Helpers for task handlers that turn graph data into UI commands and controls inside the bot
 * response. manipulateGraph flattens a Concept's entities and relations into one list,
 * graphToUICommand maps each element to a command, and buildCommand stores their data under
 * commands.succeed. buildAttributeCommand and buildControl instead add to entries already in the
 * response, so several calls accumulate. Each of them casts botResponse.value to HashMap, so the
 * response must carry one.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tgdb.terminal.model.Attribute;
import com.tibco.tgdb.terminal.model.AttributeHolder;
import com.tibco.tgdb.terminal.model.Concept;
import com.tibco.tgdb.terminal.model.Entity;
import com.tibco.tgdb.terminal.model.Relation;
import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.model.UICommand;
import com.tibco.tge.adapter.api.restful.convBot.model.UIControl;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.ActionSelect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract  class CommandBuilder extends AbstractTaskHandler {
	protected void manipulateGraph(String command, Concept graphData,
			Content botResponse, boolean metadataGraph, boolean withAttribute)
			throws JSONException, Exception {
		List<AttributeHolder> graph = new ArrayList<>();
		// Entities go in before relations, so entity commands always come before the relation
		// commands that refer to their ids.
		graph.addAll(graphData.getEntities().values());
		graph.addAll(graphData.getRelations().values());
		buildCommand(command, graph, botResponse, metadataGraph, withAttribute);
	}

	@SuppressWarnings("unchecked")
	protected void buildCommand(String commandString,
			List<AttributeHolder> graph, Content botResponse,
			boolean metadataGraph, boolean withAttribute) throws Exception {
		List<UICommand> commandList = graphToUICommand(commandString, graph,
				metadataGraph, withAttribute);
		// Replaces any existing "commands" entry, so attribute commands added earlier by
		// buildAttributeCommand are dropped; call this first when combining the two.
		HashMap<String, Object> botResponseData = (HashMap<String, Object>) botResponse.value;
		HashMap<String, Object> commands = new HashMap<String, Object>();
		List<Object> commandDataList = new ArrayList<Object>();
		for (UICommand command : commandList)
			commandDataList.add(command.getData());
		commands.put("succeed", commandDataList);
		botResponseData.put("commands", commands);
	}

	protected List<UICommand> graphToUICommand(String commandString,
			List<AttributeHolder> graph, boolean metadataGraph,
			boolean withAttribute) {
		// Command names join the prefix with the element kind; "create" gives createEntity,
		// createRelation and createAttribute. Holders that are neither Entity nor Relation are
		// skipped.
		List<UICommand> commandList = new ArrayList<UICommand>();
		for (AttributeHolder holder : graph)
			if (holder instanceof Entity) { // Entity
				Entity entity = (Entity) holder;
				UICommand command = new UICommand(commandString + "Entity");
				command.setArgument("entityId",
						entity.getId());
				command.setArgument("entityName",
						entity.getName());
				command.setArgument("_sourceType",
						holder.getSourceType());
				command.setArgument("_modelType",
						holder.getModelType());
				commandList.add(command);
				// Attribute commands are only produced for "create" with withAttribute set. The
				// label is the attribute name for a metadata graph and the attribute value
				// otherwise.
				if ("create".equals(commandString))
					for (String attrId : entity.getAttributes().keySet()) {
						Attribute attr = entity.getAttribute(attrId);
						if (withAttribute) { // Attribute of Entity
							UICommand createAttribute = new UICommand(
									commandString + "Attribute");
							createAttribute.setArgument(
									"entityId", entity.getId());
							createAttribute.setArgument(
									"attributeId", attrId);
							createAttribute.setArgument(
									"attributeName",
									attr.getName());
							createAttribute
									.setArgument(
											"attributeLabel",
											metadataGraph ? attr.getName()
													: attr.getValue());
							commandList.add(createAttribute);
						}
					}
			} else if (holder instanceof Relation) { // Relation
				UICommand command = new UICommand(commandString + "Relation");
				Relation relation = (Relation) holder;
				command.setArgument("relationId",
						relation.getId());
				command.setArgument("relationName",
						relation.getName());
				command.setArgument("_sourceType",
						holder.getSourceType());
				command.setArgument("_modelType",
						holder.getModelType());
				// Endpoints come from the relation's from and to entities, given by id.
				command.setArgument("sourceEntityId", relation
						.getFrom().getId());
				command.setArgument("targetEntityId", relation
						.getTo().getId());
				commandList.add(command);
				if ("create".equals(commandString))
					for (String attrId : relation.getAttributes().keySet()) {
						Attribute attr = relation.getAttribute(attrId);
						if (withAttribute) { // Attribute of Relation
							UICommand createAttribute = new UICommand(
									commandString + "Attribute");
							createAttribute.setArgument(
									"relationId",
									relation.getId());
							createAttribute.setArgument(
									"attributeId", attrId);
							createAttribute.setArgument(
									"attributeName",
									attr.getName());

							createAttribute
									.setArgument(
											"attributeLabel",
											metadataGraph ? attr.getName()
													: attr.getValue());
							commandList.add(createAttribute);
						}
					}
			}
		return commandList;
	}

	@SuppressWarnings("unchecked")
	public void buildAttributeCommand(String cmd, String entityId,
			List<Attribute> attributes, Content botResponse) throws Exception {
		HashMap<String, Object> botResponseData = (HashMap<String, Object>) botResponse.value;
		HashMap<String, Object> commands = null;
		List<Object> commandDataList = null;
		// The commands map and its succeed list are created on first use and reused afterwards, so
		// repeated calls append rather than replace.
		if ((commands = (HashMap<String, Object>) botResponseData.get("commands")) == null) {
			commands = new HashMap<String, Object>();
			botResponseData.put("commands", commands);
		}
		if ((commandDataList = (List<Object>) commands.get("succeed")) == null) {
			commandDataList = new ArrayList<Object>();
			commands.put("succeed", commandDataList);
		}
		for (Attribute attribute : attributes) {
			UICommand command = new UICommand(cmd);
			command.setArgument("entityId", entityId);
			command.setArgument("attributeId", attribute.getId());
			command.setArgument("attributeName",
					attribute.getName());
			// Falls back to the name when the value is null; name "age" with no value gives label
			// "age".
			command.setArgument("attributeLabel",
					attribute.getValue() != null ? attribute.getValue()
							: attribute.getName());
			commandDataList.add(command.getData());
		}
	}

	protected void setAttributeType(Concept queryResultGraph)
			throws JSONException, Exception {
		// Each data entity is matched to the metadata entity named by its type, and each of its
		// attributes to the metadata attribute of the same name, whose type is copied onto the
		// data attribute.
		Concept metadata = TGMetadataHandler.fetchMetadata(project, true);
		for (Entity dataEntity : queryResultGraph.getEntities().values()) {
			Entity metadataEntity = metadata.getEntityByName(dataEntity
					.getType());
			for (Attribute dataAttribute : dataEntity.getAttributes().values()) {
				Attribute metadataAttribute = metadataEntity
						.getAttributeByName(dataAttribute.getName());
				dataAttribute.setType(metadataAttribute.getType());
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void buildControl(Content botResponse, UIControl control,
			Map<String, Object> arguments) throws Exception {
		HashMap<String, Object> botResponseData = (HashMap<String, Object>) botResponse.value;
		Object temp = null;
		// The userInput map is made on the first call. A control is stored under its name, so a
		// second control with the same name replaces the first.
		if ((temp = botResponseData.get("userInput")) == null) {
			temp = new HashMap<String, Object>();
			botResponseData.put("userInput", temp);
		}
		HashMap<String, Object> userInput = (HashMap<String, Object>) temp;
		userInput.put(control.getName(), control.getData(arguments));
		System.out.println(">>>>>>>" + userInput);
	}

	/**
	 * Each name becomes one option; Person gives label 'Person' with quotes and value Person. All
	 * options go into a single action of the returned selector.
	 */
	protected ActionSelect buildDataSelector(Collection<String> dataNames) {
		List<Map<String, Object>> selectOptions = new ArrayList<Map<String, Object>>();
		for (String dataName : dataNames) {
			Map<String, Object> option = new HashMap<String, Object>();
			option.put("label", String.format("'%s'", dataName));
			option.put("value", dataName);
			selectOptions.add(option);
		}
		ActionSelect nodeTypeSelector = new ActionSelect();
		nodeTypeSelector.addAction(selectOptions);
		return nodeTypeSelector;
	}

	protected void clearGraph(String type, Object userAction, String graphKey,
			Content botResponse) {
		// Runs only for type "String" when the user action is absent or backToMainManual. The
		// graph saved in project user data under graphKey is then emitted as delete commands
		// without attributes, and any failure is printed and swallowed.
		if ("String".equals(type)
				&& (userAction == null || "backToMainManual"
						.equals(userAction))) {
			Concept graph;
			try {
				graph = (Concept) project.getUserData(graphKey);
				if (graph != null)
					manipulateGraph("delete", graph,
							botResponse, true, false);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("[TGMetadataHandler::execute] ennor : "
						+ e.getMessage());
			}
		}
	}
}
