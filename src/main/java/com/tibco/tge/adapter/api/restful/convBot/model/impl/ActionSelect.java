package com.tibco.tge.adapter.api.restful.convBot.model.impl;

import com.tibco.tge.adapter.api.restful.convBot.model.UIControl;
import com.tibco.tge.adapter.api.restful.convBot.util.ConvBotHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Builds the selectable option list shown to the user for a select property. Options are stored as
 * templates, each a map with value, label and disable entries, while their values are kept in a
 * separate list for matching. getData clones the templates, drops "*" wildcard entries, evaluates
 * each label as a JS expression over the data, and returns the options under a schema with type
 * "String" and key "select".
 */
public class ActionSelect extends UIControl {

	/**
	 * Shadows the base name so getName returns the plain name rather than the key-prefixed form.
	 */
	private String name = null;
	/**
	 * Labels stored here are JS expression source, not display text.
	 */
	private List<Map<String, Object>> actionsTemplate = new ArrayList<Map<String, Object>>();
	/**
	 * Holds the last rendered copy; replaced on every getData call.
	 */
	private List<Map<String, Object>> actions = null;
	/**
	 * Only string options and JSON objects add values here; options given as plain maps do not.
	 */
	private List<String> actionValues = new ArrayList<String>();
	
	public ActionSelect() {
		
		setName("selectableActions");
		setKey("select");
		setType("String");
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * id is a position in the template list, not an option value.
	 */
	public Object getActionValue(int id) {
		
		return this.actionsTemplate.get(id).get("value");
	}
	
	public boolean containValue(Object obj) {
		
		System.out.println("[ActionSelect::containValue] actionValues = " + actionValues + ", target = " + obj);  
		// With values ["yes", "no"], "yes" matches and "maybe" does not; adding "*" makes every
		// value match.
		if(!actionValues.contains(obj) && !actionValues.contains("*")) {
			return false;
		}
		
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public void addAction(Object action) {
		
		this.actionsTemplate.addAll(buildAction((List<Object>)action));
	}
	
	public void merge(ActionSelect another) {
		
		// Appends both lists from the other select, keeping duplicates.
		this.actionsTemplate.addAll(another.actionsTemplate);
		this.actionValues.addAll(another.actionValues);
	}
	
	public boolean isEmpty() {
		return this.actionsTemplate.isEmpty();
	}
	
	@Override
	public Object getData(Map<String, Object> data) throws Exception {
		
		// TreeMaps keep the output keys in sorted order.
		Map<String, Object> control = new TreeMap<String, Object>();
		Map<String, String> schema = new TreeMap<String, String>();
		
		schema.put("type", getType());
		schema.put("key", getKey());
		control.put("schema", schema);
		control.put("actions", buildDynamicLabel(actionsTemplate, data));
		
		return control;
	}
	
	@Override
	public UIControl fromJSONObject(JSONObject json) {
		
		return this;
	}
	

	
	/**
	 * Working copies are cloned from the template on each call, and every label is replaced with
	 * the result of evaluating the template's label as a JS expression over data.
	 */
	private List<Map<String, Object>> buildDynamicLabel(List<Map<String, Object>> actionsTemplate, Map<String, Object> data) throws Exception {
		
		this.actions = cloneActions(actionsTemplate);
			
		for(Map<String, Object> action : this.actions) {
			
			String label = (String)action.get("label");
			String func = "buildLabel";
			String script = String.format("function %s(data) { return %s; }", func, label);

			action.put("label", (String)ConvBotHelper.executeJs(script, func, data));
		}
		
		return this.actions;
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> buildAction(List<Object> actions) {
		
		List<Map<String, Object>> actionList = new ArrayList<Map<String, Object>>();
		Map<String, Object> actionMap = null;
		
		for (Object action : actions) {
			
			actionMap = null;
			
			if (action instanceof String) {
				
				actionMap = new HashMap<String, Object>();
				actionMap.put("value", action);
				// A string option uses itself as label, wrapped in single quotes so that JS
				// evaluation later yields the same text: "yes" gets label 'yes'.
				actionMap.put("label", String.format("'%s'", action));
				
				actionValues.add((String)action);
				
			} else if (action instanceof JSONObject) {  
				actionMap = ((JSONObject) action).toMap();
				// The JSON option's value must be a string; its label is kept as written and is
				// evaluated as JS when rendered.
				actionValues.add((String)actionMap.get("value"));
			} else {
				// Any other element is taken as a ready map, and its value is not recorded for
				// matching.
				actionMap = (Map<String, Object>) action;
			}
			
			// Options default to enabled unless a "disable" entry is given.
			if(actionMap.get("disable") == null) {
				actionMap.put("disable", false);
			}
			
			actionList.add(actionMap);
		}
		
		return actionList;
	}
	
	private List<Map<String, Object>> cloneActions(List<Map<String, Object>> actions) {
		
		ArrayList<Map<String, Object>> cloneActions = new ArrayList<Map<String, Object>>();
		
		for(Map<String, Object> action : actions) {
			
			// Wildcard entries only serve matching and are never shown.
			if("*".equals(action.get("value"))) continue;
			
			Map<String, Object> cloneAction = new HashMap<String, Object>();
			for(String key : action.keySet()) {
				
				// Shallow copy: nested values stay shared with the template, but replacing the
				// label does not touch the template.
				cloneAction.put(key, action.get(key));
			}
			
			cloneActions.add(cloneAction);
		}
		
		return cloneActions;
	}
}
