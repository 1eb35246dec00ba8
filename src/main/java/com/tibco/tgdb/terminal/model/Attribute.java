package com.tibco.tgdb.terminal.model;

import com.tibco.tge.persistence.Persistable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The "Attribute" is the type of object that to be used in our schema data model. 
 * 
 * An Attribute has a Persistence. The structure of an Attribute has been designed to 
 * align the structure of the Persistence. This making serialization of an Attribute 
 * very simple.
 *
 */
public class Attribute implements Persistable {
	
	public static final String PROP_ID    = "id"; 
	public static final String PROP_NAME  = "name";
	public static final String PROP_TYPE  = "type";
	public static final String PROP_VALUE = "value";
		
	private String  id     = null;	 //a universal identifier of the attribute
	private String  name   = null;	 //name of the Attribute
	private String  value  = null;    //value of the attribute
	private String  type   = null;   //The type of the Attribute

	private boolean isNew  = true;   //flag helps to identify, if current Attribute is the new one. default to true
	
	/**
	 * Leaves every field null so fromJson can fill it. The constructor is package-private, so only
	 * classes in this package create attributes.
	 */
	Attribute() { 
		
	}
				
	/**
	 * Both id and name must be non-null and non-empty, otherwise this throws before any field is
	 * set.
	 */
	Attribute(String id, String name, String type, boolean isIndeterminate) throws Exception {
		this();
		if(id != null && ! "".equals(id)  && name != null && !"".equals(name)) {
			this.id   = id;			
			this.name = name;
			this.type = type;
		} else {
			throw new Exception("Illegal id or name : id = " + id + ", name = " + name);
		}
	}
	
	public String  getName() {
		return name;
	}
	
	public void setName(String name) throws Exception  {
		if(name != null && ! "".equals(name)) {
			this.name = name;
		} else {
			throw new Exception("Illegal name : " + name);
		}
	}
	
	public String  getType() {
		return this.type;
	}
	
	public void setType(String type) throws Exception  {
		if(type != null && ! "".equals(type)) {
			this.type = type;
		} else {
			throw new Exception("Illegal type : " + type);
		}
	}

	public String getId() {
		return this.id;
	}
	
	/**
	 * Unlike setName and setType, this makes no check, so null or empty ids are accepted.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Only id, name and type are written, each only when non-null. value and isNew are not part of
	 * the output.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		
		JSONObject ret = new JSONObject();
		if(id != null) {
			ret.put(PROP_ID, id);
		} 
		
		if(name != null) {
			ret.put(PROP_NAME, name);
		} 
		
		if(type != null) {
			ret.put(PROP_TYPE, type);
		} 
		
		return ret;
	}

	/**
	 * An absent key leaves its field as it was, so reading into a fresh Attribute keeps missing
	 * fields null. isNew is not read and keeps its current value.
	 */
	@Override
	public Persistable fromJson(JSONObject jsonObj) throws JSONException, Exception {
		
		if(jsonObj.has(PROP_ID)) {
			this.id = jsonObj.getString(PROP_ID);
		} 
		
		if(jsonObj.has(PROP_NAME)) {
			this.name = jsonObj.getString(PROP_NAME);
		} 
		
		if(jsonObj.has(PROP_TYPE)) {
			this.type = jsonObj.getString(PROP_TYPE);
		} 
		
		if(jsonObj.has(PROP_VALUE)) {
			this.value = jsonObj.getString(PROP_VALUE);
		} 
		
		return this;		
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
}
