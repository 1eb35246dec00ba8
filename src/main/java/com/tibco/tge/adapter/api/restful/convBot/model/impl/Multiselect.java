/*
 * UI control for picking several options. It fixes key and name to "multiselect" and type to
 * "int[]", and collects options in insertion order. getData returns a sorted map holding a schema
 * with the type and key, plus the option list.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl;

import com.tibco.tge.adapter.api.restful.convBot.model.UIControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class Multiselect extends UIControl {
	private List<Object> options = new ArrayList<Object>();

	public Multiselect(){
		super();
		init();
	}
	
	public Multiselect(String name) {
		super(name);
		init();
	}
	
	private void init(){
		this.setKey("multiselect");
		this.setName("multiselect");
		this.setType("int[]");
	}

	public Object getOption(int id) {
		return options.get(id);
	}

	public void addOption(Object option) {
		this.options.add(option);
	}
	
	public void addOptions(List<Object> options) {
		this.options.addAll(options);
	}
	
	@Override
	public Object getData(Map<String, Object> arguments) throws Exception {
		// TreeMap keys come out sorted, so "options" precedes "schema".
		Map<String, Object> control = new TreeMap<String, Object>();
		Map<String, String> schema = new TreeMap<String, String>();
		
		schema.put("type", this.getType());
		schema.put("key", this.getKey());
		control.put("schema", schema);
		control.put("options", this.options);

		return control;
	}

	@Override
	public UIControl fromJSONObject(JSONObject json) {
		return null;
	}

}
