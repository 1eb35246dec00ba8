/*
 * Holds one task's definition as read from JSON: caption sentences, UI commands, user input
 * controls and outgoing actions, each kept in a map made by the constructor. fromJson fills those
 * maps from a task object and returns the same instance. It adds to the maps rather than clearing
 * them, so a second call merges entries and overwrites equal keys. The getters hand out the live
 * maps and a values view, not copies, so changes made by callers show up here. getHandlerClassname
 * and setDefaultHandler together decide which class in the handlers package runs the task.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl;

import com.tibco.tge.adapter.api.restful.convBot.model.Task;
import com.tibco.tge.adapter.api.restful.convBot.model.UICommand;
import com.tibco.tge.adapter.api.restful.convBot.model.UIControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskImpl extends Task {

	private	String	id = null;
	/**
	 * Defaults to true; only a "restorable" key in the JSON or a call to setRestorable changes it.
	 */
	private	boolean	restorable = true;
	/**
	 * Simple class name inside the handlers package; null means DefaultTaskHandler is used.
	 */
	private	String	handler = null;
	private	HashMap<String, List<String>>			captions = null;
	/**
	 * A TreeMap, so getCommands iterates command ids in sorted order, unlike the hash maps beside
	 * it.
	 */
	private	TreeMap<String, List<UICommand>>	commands = null;
	private	HashMap<String, UIControl>				userInput = null;
	/**
	 * Keyed by outgoing action id, as read from the "outgoingActions" object.
	 */
	private	HashMap<String, ActionInfo>	nextActions = null;

	public TaskImpl() {
		this(null);
	}

	public TaskImpl(String id) {
		this.setId(id);
		this.captions = new HashMap<String, List<String>>();
		this.commands = new TreeMap<String, List<UICommand>>();
		this.userInput = new HashMap<String, UIControl>();
		this.nextActions = new HashMap<String, ActionInfo>();
	}

	@Override
	public	String getId() {
		return this.id;
	}

	@Override
	public	void setId(String id) {
		this.id = id;
	}

	@Override
	public	boolean isRestorable() {
		return this.restorable;
	}

	@Override
	public	void setRestorable(boolean restorable) {
		this.restorable = restorable;
	}

	@Override
	public	String getHandlerClassname(String action) {
		if (this.handler != null)
			return	"com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers." + this.handler;
		return	"com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers.DefaultTaskHandler";
	}

	@Override
	public	void setDefaultHandler(String handler) {
		// Only fills an empty slot, so a handler already read by fromJson wins; a later fromJson
		// with a "handler" key still overwrites this default.
		if (this.handler == null)
			this.handler = handler;
	}

	@Override
	public	List<String> getCaption(String key) {
		return	this.captions.get(key);
	}

	@Override
	public	Map<String, List<String>> getCaptions() {
		return	this.captions;
	}

	@Override
	public	Map<String, List<UICommand>> getCommands() {
		return	this.commands;
	}

	@Override
	public	Map<String, UIControl> getUserInput() {
		return	this.userInput;
	}

	@Override
	public	ActionInfo getNextAction(String key) {
		return	this.nextActions.get(key);
	}

	@Override
	public	Collection<ActionInfo> getNextActions() {
		return	this.nextActions.values();
	}

	@Override
	public	TaskImpl fromJson(JSONObject jsonObj) {
		// Attributes

		if (jsonObj.has("restorable"))
			this.restorable = jsonObj.getBoolean("restorable");

		if (jsonObj.has("handler"))
			this.handler = jsonObj.getString("handler");

		// Caption list.

		if (jsonObj.has("captions")) {
			JSONObject jsonCaptions = jsonObj.getJSONObject("captions");

			// Each caption id maps to a JSON array of sentences. Every element is cast to String,
			// so a non-string element throws ClassCastException, and a repeated id replaces the
			// earlier list.
			for (String captionId : jsonCaptions.keySet()) {
				List<String> caption = new ArrayList<String>();

				for (Object sentence : jsonCaptions.getJSONArray(captionId))
					caption.add((String)sentence);
				this.captions.put(captionId, caption);
			}
		}

		// Command list.

		if (jsonObj.has("commands")) {
			JSONObject jsonCommands = jsonObj.getJSONObject("commands");

			for (String commandId : jsonCommands.keySet()) {
				ArrayList<JSONObject>	jsonCommandList = new ArrayList<JSONObject>();
				Object obj = jsonCommands.get(commandId);
				// A command id may hold one object or an array of objects; both forms are put into
				// jsonCommandList so the loop below handles them alike.
				if (obj instanceof JSONObject == false) {
					for (Object objCommand : jsonCommands.getJSONArray(commandId))
						jsonCommandList.add((JSONObject)objCommand);
				}
				else
					jsonCommandList.add(jsonCommands.getJSONObject(commandId));
				List<UICommand> commandList = new ArrayList<UICommand>();
				for (JSONObject jsonCommand : jsonCommandList) {
					// Every command object needs a "command" string and an "arguments" object, or
					// org.json throws JSONException; each argument value is read with getString.
					UICommand command = new UICommand(jsonCommand.getString("command"));

					JSONObject jsonArguments = jsonCommand.getJSONObject("arguments");
					for (String argument : jsonArguments.keySet())
						command.setArgument(argument, jsonArguments.getString(argument));
					commandList.add(command);

				}
				this.commands.put(commandId, commandList);
			}
		}

		// UI Controls.

		if (jsonObj.has("userInput")) {
			JSONObject jsonUserInput = jsonObj.getJSONObject("userInput");
			for (String userInputName : jsonUserInput.keySet()) {
				// Building the concrete control is left to UIControl.create, given the control
				// name and its JSON object.
				UIControl	uiControl = UIControl.create(userInputName, jsonUserInput.getJSONObject(userInputName));
				this.userInput.put(userInputName, uiControl);

			}
		}

		// Next tasks.

		if (jsonObj.has("outgoingActions")) {
			JSONObject		jsonNextAction	= jsonObj.getJSONObject("outgoingActions");
			for (String nextActionId : jsonNextAction.keySet()) {
				ActionInfo		actionInfo = new ActionInfo(nextActionId);
				JSONObject		jsonAction = jsonNextAction.getJSONObject(nextActionId);
				ArrayList<String>	actionIds = null;

				// The "actions" value may be a single string or an array of strings; either way it
				// becomes the list of action ids this outgoing action points to.
				if (jsonAction.has("actions")) {
						actionIds = new ArrayList<String>();
						Object actionObj = jsonAction.get("actions");
						if (actionObj instanceof JSONArray) {
							for (int i = 0; i < ((JSONArray)actionObj).length(); i++)
								actionIds.add(((JSONArray)actionObj).getString(i));
						}
						else
							actionIds.add((String)actionObj);
				}

				// Every key other than "actions" becomes an ActionProperty, reused if already
				// present and filled from the whole action object. With no "actions" key the ids
				// default to the entry's own id, so entry "confirm" gets ["confirm"]. An entry
				// whose only key is "actions" never reaches setActionIds.
				for (String requestKey : jsonAction.keySet()) {
					if ("actions".equals(requestKey) == false) {
						ActionProperty requestValues = null;

						if ((requestValues = actionInfo.getProperty(requestKey)) == null) {
							requestValues = new ActionProperty();
							actionInfo.setProperty(requestKey, requestValues);
						}
						requestValues.fromJson(requestKey, jsonAction);
						if (actionIds == null) {
							actionIds = new ArrayList<String>();
							actionIds.add(nextActionId);
						}
						actionInfo.setActionIds(actionIds);
					}
				}
				this.nextActions.put(nextActionId, actionInfo);

			}
		}

		return	this;
	}

}
