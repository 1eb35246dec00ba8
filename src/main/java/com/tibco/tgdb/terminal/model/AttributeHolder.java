/*
 * Keeps attributes keyed by id, with a second map from attribute name to id, plus type, model-type
 * and source-type strings, and turns all of it into and out of a JSONObject. Every create method
 * funnels into the four-argument createAttribute. That method rejects a taken id and registers the
 * new Attribute in both maps through setAttribute. The delete and by-name lookups go through the
 * same name-to-id map. toJson writes the two maps side by side and fromJson reads them back, so a
 * fresh instance filled from that output answers the same id and name lookups.
 */
package com.tibco.tgdb.terminal.model;

import com.tibco.tge.persistence.Persistable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * An "AttributeHolder" is the base object of an "Entity" or a "Relation" in a schema data model. 
 * 
 * An AttributeHodler has a Persistent. The structure of the an AttributeHolder has been designed to 
 * align the structure of the Persistent. This making serialization of an Attribute Holder very simple.
 *
 */
public abstract class AttributeHolder implements Persistable {
	
	/**
	 * JSON keys: the attributes section holds each attribute's own JSON under its id, and the
	 * idByName section holds name to id.
	 */
	public static final String PROP_ATTRIBUTES     = "attributes";
	public static final String PROP_ATTRIBUTES_MAP = "idByName";
	public static final String PROP_TYPE           = "_type";
	public static final String PROP_MODELTYPE      = "_modelType";
	public static final String PROP_SOURCETYPE     = "_sourceType";
	
	/**
	 * Attributes keyed by id; setAttribute writes both this map and idByName, so a name here has
	 * an entry there.
	 */
	private Map<String, Attribute> attributes  = new HashMap<String, Attribute>();
	private Map<String, String>    idByName    = new HashMap<String, String>();

	private String type       = null;   //type of the Attribute Holder
	private String modelType  = null;   //model type, e.g. data
	private String sourceType = null;   //source type, e.g. local
	
	private boolean isNew     = true;   //flag helps to identify, if current Attribute Holder instance is the new one. default to true
				
	/**
	 * This is a private method, no validation on parameter.
	 * 
	 * @param id
	 * @param attr
	 */
	private void setAttribute(String id, Attribute attr) {
		// A name already in use is repointed to this id, while the earlier attribute stays in
		// attributes.
		attributes.put(id, attr);
		idByName.put(attr.getName(), id);
	}
	
	public Attribute getAttribute(String id) {
		return attributes.get(id);
	}
	
	public Attribute getAttributeByName(String name) {
		// An unknown name yields a null id, and HashMap.get(null) then returns null here, so the
		// result is null.
		return getAttribute(idByName.get(name));
	}

	public Attribute createAttribute(String id, String name, String type, boolean isIndeterminate) throws Exception {
		Attribute attr = null;
		// Only the id is checked for clashes, so two attributes may share a name, in which case
		// idByName keeps the later one.
		if((attr = attributes.get(id)) == null) {
					
			// The Attribute constructor throws for a null or empty id or name before anything is
			// stored.
			attr = new Attribute(id, name, type, isIndeterminate);
		
			setAttribute(id, attr);
		} else {
			throw new Exception("Duplicate attribute.");
		}

		return attr;
	}

	public Attribute createAttribute(String id, String name, String type) throws Exception {
		return createAttribute(id, name, type, false);
	}

	public Attribute createAttribute(String id, String name) throws Exception {
		System.out.println("VVVVVVVVVVVVVVVVVV id = " + id + ", name = " + name);

		return createAttribute(id, name, null);
	}

	public Attribute createIndeterminateAttribute(String id, String name) throws Exception {
		return createAttribute(id, name, null, true);
	}

	public Attribute deleteAttribute(String attrId) {
		
		Attribute attr = attributes.remove(attrId);
		// The two-argument remove drops the name only while it still maps to this id. An id that
		// is not present makes attr null, and getName then throws NullPointerException.
		idByName.remove(attr.getName(), attrId);
		
		return attr;
	}
	
	public Attribute deleteAttributeByName(String attrName) {
		return deleteAttribute(idByName.get(attrName));
	}
	
	/**
	 * Returns the live map, so entries put into it directly get no idByName entry.
	 */
	public Map<String, Attribute> getAttributes() {
		return this.attributes;
	}

	public Status getStatus() {
		return Status.Complete;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		
		JSONObject ret = new JSONObject();
		
		// org.json's put with a null value removes the key, so unset type strings are left out of
		// the output and fromJson's has checks skip them.
		ret.put(PROP_SOURCETYPE, sourceType);
		ret.put(PROP_MODELTYPE,  modelType);
		ret.put(PROP_TYPE,       type);

		JSONObject attrMap = new JSONObject();
		for(String key : attributes.keySet()) {
			attrMap.put(key, attributes.get(key).toJson());
		}
		ret.put(PROP_ATTRIBUTES, attrMap);
					
		JSONObject idMap = new JSONObject();
		for(String key : idByName.keySet()) {
			idMap.put(key, idByName.get(key));
		}
		ret.put(PROP_ATTRIBUTES_MAP, idMap);
		
		return ret;
	}
	
	@Override
	public Persistable fromJson(JSONObject jsonObj) throws JSONException, Exception {

		if(jsonObj.has(PROP_SOURCETYPE)) {
			this.sourceType   = jsonObj.getString(PROP_SOURCETYPE);			
		}
		if(jsonObj.has(PROP_MODELTYPE)) {
			this.modelType    = jsonObj.getString(PROP_MODELTYPE);			
		}
		if(jsonObj.has(PROP_TYPE)) {
			this.type         = jsonObj.getString(PROP_TYPE);			
		}
		
		
		if(jsonObj.has(PROP_ATTRIBUTES)) {
			JSONObject objMap = jsonObj.getJSONObject(PROP_ATTRIBUTES);

			Attribute objVal;			
			// Entries are merged into the current maps rather than replacing them.
			for(String key : objMap.keySet()) {
				objVal   = new Attribute();
				
				objVal.fromJson(objMap.getJSONObject(key));

				this.attributes.put(key, objVal);
			}		
			
			// The name map is read only when the attributes section exists, and getJSONObject
			// throws JSONException if it is then absent.
			objMap = jsonObj.getJSONObject(PROP_ATTRIBUTES_MAP);
			for(String key : objMap.keySet()) {
				this.idByName.put(key, objMap.getString(key));				
			}
		} 

		return this;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	
}
