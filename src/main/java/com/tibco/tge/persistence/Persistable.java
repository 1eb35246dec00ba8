package com.tibco.tge.persistence;

import org.json.JSONObject;

/**
 * An object that can be written to and read back from JSON.
 */
public interface Persistable {

	public JSONObject toJson();

	public Persistable fromJson(JSONObject json) throws Exception;
}
