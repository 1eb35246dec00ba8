/*
 * Carries one keyed, typed payload of a user request or bot response and converts it to and from
 * JSON.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

import com.tibco.tge.persistence.Persistable;

import org.json.JSONObject;

public class Content implements Persistable {
	public String key = null;
	public String type = null;
	public Object value = null;
	
	public boolean lastItem = false;
	

	@Override
	public JSONObject toJson() {
		JSONObject content = new JSONObject();
		content.put("key", this.key);
		content.put("type", this.type);
		content.put("value", this.value);
		content.put("lastItem", this.lastItem);
		
		return content;
	}

	@Override
	public Persistable fromJson(JSONObject content) {
		// Each missing key leaves its field unchanged.
		if (content.has("key"))
			this.key = content.getString("key");
		if (content.has("type"))
			this.type = content.getString("type");
		// The value must be a JSON object and is read back as a map, the form SessionBuilder
		// expects.
		if (content.has("value"))
			this.value = content.getJSONObject("value").toMap();
		if (content.has("lastItem"))
			this.lastItem = content.getBoolean("lastItem");
		
		return this;
	}

}
