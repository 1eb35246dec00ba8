package com.tibco.tge.deploy.descriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One value of a deploy configuration: an object, an array or a plain value.
 */
public class Configuration {

	private final Object value;

	public Configuration(Object value) {
		this.value = value;
	}

	/**
	 * The members of an object value, each wrapped as a Configuration.
	 */
	public Map<String, Configuration> getMap() {
		Map<String, Configuration> map = new LinkedHashMap<>();
		JSONObject object = (JSONObject) value;
		for (String key : object.keySet()) {
			map.put(key, new Configuration(object.get(key)));
		}
		return map;
	}

	/**
	 * The items of an array value, each wrapped as a Configuration.
	 */
	public Collection<Configuration> getCollection() {
		Collection<Configuration> items = new ArrayList<>();
		for (Object item : (JSONArray) value) {
			items.add(new Configuration(item));
		}
		return items;
	}

	public String getString() {
		return String.valueOf(value);
	}
}
