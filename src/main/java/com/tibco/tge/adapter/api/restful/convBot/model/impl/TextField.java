/*
 * A UI control holding a schema type and key plus an optional description, written out by getData
 * and read back by fromJSONObject.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl;

import com.tibco.tge.adapter.api.restful.convBot.model.UIControl;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class TextField extends UIControl {

	private	String desc = null;

	public TextField() {
		super();
	}

	public TextField(String name) {
		super(name);
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public Object getData(Map<String, Object> arguments) throws Exception {
		// TreeMaps keep the keys sorted, giving {desc, schema:{key, type}}; the arguments are not
		// used.
		Map<String, Object> control = new TreeMap<String, Object>();
		Map<String, String> schema = new TreeMap<String, String>();
		schema.put("type", getType());
		schema.put("key", getKey());
		control.put("schema", schema);
		if (desc != null)
			control.put("desc", desc);
		return control;
	}

	@Override
	public UIControl fromJSONObject(JSONObject json) {
		// "schema" with "type" and "key" is required, else JSONException; "desc" is optional.
		JSONObject schema = json.getJSONObject("schema");
		setType(schema.getString("type"));
		setKey(schema.getString("key"));
		if (json.has("desc"))
			desc = json.getString("desc");
		return this;
	}

}
