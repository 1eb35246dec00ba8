/*
 * Describes one system action entry: its id, request properties keyed by request kind, previous
 * and target action ids, and a map of resolved actions. nextAction first tests the user request:
 * key "select" checks the request value against the select property, key "command" checks the
 * command map's name against the command list, and any other key runs the condition expressions as
 * JS over the data. On a match it returns the action stored under the entry's own id, or else
 * evaluates that id as a JS expression that names the action key.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl;

import com.tibco.tge.adapter.api.restful.convBot.model.Action;
import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.util.ConvBotHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionInfo {

	private String id = null;
	private HashMap<String, ActionProperty> properties = null;
	private List<String> previousActions = null;
	private List<String> actionIds = null;
	private Map<String, Action> actions = null;

	public ActionInfo(String id) {
		setId(id);
		properties = new HashMap<String, ActionProperty>();

		this.actions = new HashMap<String, Action>();
	}

	public Action getAction() {

		// Looks up the action stored under this entry's own id; null when none was added under it.
		return actions.get(id);
	}

	public Action getAction(String actionName) {

		return actions.get(actionName);
	}

	public void addAction(Action action) {

		// The first action added under an id wins; later ones with the same id are ignored.
		if (actions.get(action.getId()) == null) {
			actions.put(action.getId(), action);
		}
	}

	public List<String> getPreviousActions() {
		return previousActions;
	}

	public void setPreviousActions(List<String> previousActions) {
		this.previousActions = previousActions;
	}

	public ActionProperty getProperty(String key) {

		return properties.get(key);
	}

	public void setProperty(String key, ActionProperty value) {

		properties.put(key, value);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getActionIds() {
		return actionIds;
	}

	public void setActionIds(List<String> actionIds) {
		this.actionIds = actionIds;
	}

	/**
	 * Returns null both when the request does not match and when resolving the action throws; the
	 * exception is only printed.
	 */
	public Action nextAction(String key, Content usrReq, Map<String, Object> data) {

		if (!evaluate(key, usrReq, data)) {
			return null;
		}
		
		try {
			return getAction(data);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}
	
	private boolean evaluate(String key, Content usrReq, Map<String, Object> data) {
		
		
		return "select".equals(key) ? evaluateSelect(usrReq) : 
			   "command".equals(key) ? evaluateCommand(usrReq) : 
				   evaluateCondition(usrReq, data);
	}

	private boolean evaluateSelect(Content content) {
		
		ActionProperty possibleSelect = getProperty("select");
		System.out.println("[ActionInfo::evaluateSelect] Check condition for next action: " + possibleSelect + ", " + content.value);

		// Non-string values, such as command maps, never match a select.
		if( !(content.value instanceof String) ) {
			return false;
		}

		return possibleSelect.contains((String) content.value);
	}


	@SuppressWarnings("unchecked")
	private boolean evaluateCommand(Content content) {
		
		try {
		
			if(getProperty("command") == null)  return false;
			Collection<Object> possibleCommand = getProperty("command").getValueList();
			
			if(possibleCommand == null || possibleCommand.size() <= 0) return false;
			
			// The request value is expected to be a map with a "name" entry; a failed cast is
			// caught below and counts as no match.
			Map<String, Object> command = (Map<String, Object>)(content.value);
			return possibleCommand.contains(command.get("name"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	
	private boolean evaluateCondition(Content content, Map<String, Object> data) {
		
		if(getProperty("condition") == null) return false;
		List<Object> exprs = getProperty("condition").getValueList();
		if(exprs == null) return false;
		
		String func = "checkCondition";
		String script = null;
		
		// The first expression that evaluates without exception decides the result; failing ones
		// are logged and the next is tried, and if all fail the answer is false.
		for(Object expr : exprs) {
			
			// Expression "data.age > 18" gives function checkCondition(data) { return data.age >
			// 18; }.
			script = String.format("function %s(data) { return %s; }", func, expr);
						
			try {
				return (Boolean)ConvBotHelper.executeJs(script, func, data);
			} catch (Exception e) {
				System.out.println("[evaluateCondition] eval fail : " + e.getMessage()); 
			}
		}
		
		return false;
	}

	private Action getAction(Map<String, Object> data) throws Exception  {

		Action nextAction = getAction();
		String actionKey = null;
		String func = null;
		String script = null;
		
		// With no action stored under the id, the id itself is treated as a JS expression: id
		// "data.next" gives function buildAction(data) { return data.next; }, and the returned
		// string selects the action.
		if (nextAction == null) {

			func = "buildAction";
			script = String.format("function %s(data) { return %s; }", func, getId());
			
			System.out.println("[ActionInfo::getAction] script = " + script + ", data = " + data);

			actionKey = (String) ConvBotHelper.executeJs(script, func, data);
			nextAction = getAction(actionKey);

			System.out.println("[ActionInfo::getAction] actionKey = " + actionKey + ", nextAction = " + nextAction);
		}
		
		// Thrown when neither lookup finds an action; nextAction catches it and returns null.
		if(nextAction == null) {
			throw new Exception("Action is not defined for original id : " + getId() + ", id : " + actionKey);
		}

		return nextAction;
	}

}
