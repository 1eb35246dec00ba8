/*
 * Base type for UI controls described in JSON: create reads the schema key, builds the matching
 * subclass, and lets it fill itself through fromJSONObject, while getData renders a control over
 * supplied data.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

import com.tibco.tge.adapter.api.restful.convBot.model.impl.Multiselect;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.TextField;

import java.util.Map;

import org.json.JSONObject;

public abstract class UIControl {
	
	private String name = null;
	private String key = null;
	private String type = null;

	public UIControl() {		
	
	}
	
	public UIControl(String name) {
		
		setName(name);
	}

	/**
	 * Joins key and name with an underscore: key "text" and name "city" give "text_city", and an
	 * unset key prints as "null".
	 */
	public String getName() {
		
		return String.format("%s_%s", key, name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public abstract Object getData(Map<String, Object> data) throws Exception;
	
	public abstract UIControl fromJSONObject(JSONObject json);
	
	/**
	 * Keys "text" and "list" both build a TextField and any other key returns null; a missing
	 * "schema" object or "key" string makes the org.json getters throw.
	 */
	public static UIControl create(String name, JSONObject json) {
		
		JSONObject schema = json.getJSONObject("schema"); 
		String key = schema.getString("key");
		
		if ("text".equals(key)) {			
			return new TextField(name).fromJSONObject(json);
		} else if ("list".equals(key)) {			
			return new TextField(name).fromJSONObject(json);
		} else if ("multiselect".equals(key)) {
			return new Multiselect(name).fromJSONObject(json);
		}
		
		return null;
	}
	
}
