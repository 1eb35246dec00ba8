package com.tibco.tgdb.terminal.model;

import com.tibco.tge.persistence.Persistable;

import org.json.JSONObject;

/**
 * 
 * An "Relation" is the type of object that to be used in our schema data model. 
 * 
 * An Relation is a Persistable object. The structure of the an Relation has been designed to 
 * align the structure of the Persistence State. This making serialization of an Relation 
 * very simple.
 *
 */
public class Relation extends AttributeHolder {
	
	/**
	 * fromJson needs this to turn fromId and toId back into entities. A relation made with the
	 * no-argument constructor has none.
	 */
	private Concept concept = null;
	
	private String id       = null;
	private String name     = null;
	private Entity from     = null;
	private Entity to       = null;
	
	public Relation() throws Exception {
		super();
	}
	
	public Relation(Concept concept) throws Exception {
		super();
		this.concept = concept;		
	}
	
	/**
	 * The type argument becomes the relation name. The id must be non-null, and from must be
	 * non-null.
	 */
	public Relation(Concept concept, String id, String type, Entity from, Entity to) throws Exception {
		this(concept);
		
		if(id == null) {
			throw new Exception("Illegal relation id : " + id);
		} else {
			this.id = id;
		}

		setFrom(from);
		setTo(to);
		this.name           = type;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * This does not update the concept's client-id maps. Call Concept.updateRelationClientId after
	 * a rename.
	 */
	public void setName(String name) throws Exception {
		this.name = name;
		
		System.out.println("[Relation::setName] name = " + name + ", from = " + this.from + ", to = " + this.to);
	}

	public void setId(String id) {
		this.id = id;
	}

	public Entity getFrom() {
		return from;
	}

	public void setFrom(Entity from) throws Exception {
		if(from == null) {
			throw new Exception("Illegal from entity : " + from);
		}
		this.from = from;

	}

	public Entity getTo() {
		return to;
	}

	public void setTo(Entity to) throws Exception {
		if(to == null) {
			throw new Exception("Illegal to entity : " + to);
		}
		this.to = to;
	}
	
	/**
	 * Builds the client id in the form "from_name_to".
	 * 
	 * @param relationName
	 * @param fromEntityName
	 * @param toEntityName
	 * @return String 
	 */
	public static String constructClientID(String relationName, String fromEntityName, String toEntityName) {
		// The from name comes first, whatever the argument order: ("owns", "Person", "Car") gives
		// "Person_owns_Car".
		return String.format("%s_%s_%s", fromEntityName, relationName, toEntityName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		
		JSONObject ret = new JSONObject();
		if(id != null) {
			ret.put("id", id);
		}
		if(name != null) {
			ret.put("name", name);
		}
		// Ends are stored by entity id, so fromJson can restore them only when the concept already
		// holds those entities.
		if(from != null) {
			ret.put("fromId", from.getId());
		}
		if(to != null) {
			ret.put("toId", to.getId());
		}
		
		ret.put("attribueHolder", super.toJson());
		
		return ret;
	}

	@Override
	public Persistable fromJson(JSONObject jsonObj) throws Exception {
		
		if(jsonObj.has("id")) {
			this.id = jsonObj.getString("id");			
		}
		if(jsonObj.has("name")) {
			this.name = jsonObj.getString("name");			
		}
		if(jsonObj.has("fromId")) {
			this.from = this.concept.getEntity(jsonObj.getString("fromId"));			
		}
		if(jsonObj.has("toId")) {
			this.to = this.concept.getEntity(jsonObj.getString("toId"));			
		}
		
		// Unlike the other keys, attribueHolder is required here, and getJSONObject throws if it
		// is absent.
		super.fromJson(jsonObj.getJSONObject("attribueHolder"));
				
		return this;		
	}

}
