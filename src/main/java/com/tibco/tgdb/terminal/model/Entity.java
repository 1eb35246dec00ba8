package com.tibco.tgdb.terminal.model;

import com.tibco.tge.persistence.Persistable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * An "Entity" is the type of object that to be used in our schema data model.
 * 
 * An Entity has a Persistence state. The structure of the an Entity has been designed to 
 * align the structure of the Persistence State. This making serialization of an Entity very simple.
 *
 */
public class Entity extends AttributeHolder  {

	private String id           = null;	
	private List<String> key    = null;
	private String name         = null;
	private String type         = null;
	private List<String> definition = new ArrayList<String>();

	public Entity() throws Exception {
		super();
	}
	
	/**
	 * The id must be non-null, and setName checks the name. Empty strings pass both checks.
	 */
	public Entity(String id, String name) throws Exception {
		this();
		
		if(id == null) {
			throw new Exception("Illegal entity id : " + id);
		} else {
			this.id = id;
		}

		setName(name);
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) throws Exception {
		
		if(name == null) {
			throw new Exception("Illegal entity name : " + name);
		}
		
		this.name = name;
	}

	public List<String> getDefinition() {
		return definition;
	}
	
	public void setDefinition(List<String> defList) {
		definition = defList;
	}
	
	public List<String> getKey() {
		return this.key;
	}
	
	/**
	 * Every key name must already be an attribute of this entity, looked up by name. On the first
	 * missing one this throws and the old key is kept. The list is stored as passed, not copied.
	 */
	public void setKey(List<String> key) throws Exception {
		if(key == null) {
			throw new Exception("Illegal entity key : " + key);
		}
		
		//check, if the attribute name has been a user attribute
		for(String keyAttr : key) {
			if(getAttributeByName(keyAttr) == null) {
				throw new Exception("Key attribute has not set to entity yet!");
			}
		}
		this.key = key;		
	}

	public String getId() {
		return id;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		
		JSONObject ret = new JSONObject();
		if(id != null) {
			ret.put("id", id);
		}
		
		if(key != null) {
			// org.json writes a Collection as a JSON array, which fromJson reads back with
			// getJSONArray.
			ret.put("key", key);
		}
		
		if(name != null) {
			ret.put("name", name);
		}
		
		if(definition != null) {
			JSONArray defArr = new JSONArray();
			for(String para: definition) {
				defArr.put(para);
			}
			ret.put("definition", defArr);
		}

		// The key spelling "attribueHolder" must stay identical in toJson and fromJson, here and
		// in Relation.
		ret.put("attribueHolder", super.toJson());
		
		return ret;
	}

	@Override
	public Persistable fromJson(JSONObject jsonObj) throws Exception {
		if(jsonObj.has("id")) {
			this.id = jsonObj.getString("id");
		}
		
		if(jsonObj.has("key")) {
			this.key = new ArrayList<String>();
			JSONArray keyArr = jsonObj.getJSONArray("key");
			for(Object para : keyArr) {
				this.key.add(para.toString());
			}
		} 
		
		if(jsonObj.has("name")) {
			this.name = jsonObj.getString("name");
		} 
		
		// Items are appended to the current list. Each must be a JSON string, or the cast throws
		// ClassCastException.
		if(jsonObj.has("definition")) {
			JSONArray defArr = jsonObj.getJSONArray("definition");
			for(Object para : defArr) {
				definition.add((String)para);
			}
		} 
		
		if(jsonObj.has("attribueHolder")) {
			super.fromJson(jsonObj.getJSONObject("attribueHolder"));
		} 
		
		return this;
	}
}
