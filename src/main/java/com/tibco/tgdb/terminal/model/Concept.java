/*
 * Holds a graph of Entity nodes and Relation edges with index maps kept beside the primary ones.
 * These map entity name to slot id and back, and a relation's client id, built from its name and
 * the names of its two entities, to relation id and back. Two nested tables go from an entity id
 * to the id at the other end to the relations between them. Creation runs create, then register,
 * then set, which fill the primary map and the indexes; deletions and renames go through the
 * methods here to keep them in step. toJson writes every map except the two nested tables, which
 * fromJson rebuilds from each relation's end entities after loading entities first.
 */
package com.tibco.tgdb.terminal.model;

import com.tibco.tge.persistence.Persistable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 
 * Here we define the content of a concept
 * 
 * All relations are set with an entity object directly, instead of entity id.
 *  
 */

public class Concept implements Persistable {
	
	//entities
	private Entity focusedEntity = null;
	/**
	 * Entities keyed by slot id; idByName maps entity name to slot and nameById the reverse.
	 */
	private Map<String, Entity> entities  = new HashMap<String, Entity>();
	private Map<String, String>  idByName = new HashMap<String, String>();
	private Map<String, String>  nameById = new HashMap<String, String>();

	//relations
	private Map<String, Relation> relations      = new HashMap<String, Relation>();
	/**
	 * Relation id keyed by client id, for example Person_owns_Car, and the reverse.
	 */
	private Map<String, String>   idByClientId   = new HashMap<String, String>();
	private Map<String, String>   clientIdById   = new HashMap<String, String>();
	
	//lookup tables: entity id -> other entity id -> relations between them
	private Map<String, Map<String, Set<Relation>>> relationsByFromNode   = new HashMap<String, Map<String, Set<Relation>>>();
	/**
	 * A relation r1 from entity e1 to e2 sits in relationsByFromNode at e1 then e2 and in
	 * relationsByToNode at e2 then e1, so either end finds it.
	 */
	private Map<String, Map<String, Set<Relation>>> relationsByToNode     = new HashMap<String, Map<String, Set<Relation>>>();
	
	/**
	 * 
	 * @return focus Entity
	 */
	public Entity getFocusedEntity() {
		return focusedEntity;
	}

	public void setFocusedEntity(Entity entity) {
		this.focusedEntity = entity;
	}
	
	public Entity createEntity(String slot, String name) throws Exception  {
		Entity newEntity = entities.get(slot);
		
		// Only the slot is checked here; a taken name is rejected later in setEntity, after the
		// new Entity has been built.
		if(newEntity == null) {
			newEntity = new Entity(slot, name);
			newEntity.setSourceType("local");
			newEntity.setModelType("data");
			registerEntity(newEntity);
		} else {
			throw new Exception("Duplicate entity");
		}

		return newEntity;
	}
	
	/**
	 * setEntity checks the name before storing the entity. On a name clash nothing is stored, and
	 * idByName and nameById stay unchanged.
	 */
	public void registerEntity(Entity entity) throws Exception {
		String slot = entity.getId();
		String name = entity.getName();
		
		setEntity(slot, entity);

		// setEntity has already mapped a new name; these puts repeat that and add the reverse
		// entry.
		idByName.put(name, slot);
		nameById.put(slot, name);
	}
	
	public Entity getEntity(String slot) {
		return entities.get(slot);
	}
	
	public Entity getEntityByName(String name) {
		// An unknown name gives a null slot and so a null result.
		return entities.get(idByName.get(name));
	}
	
	public void updateEntity(Entity entity) {
		
		String eid = entity.getId();
		String nName  = entity.getName();
		String oName  = nameById.get(eid);
		
		// Call after renaming the entity object. Example: slot e1 renamed from A to B sets
		// nameById e1 to B, drops A and maps B to e1. With an unchanged name nothing is written.
		if(!nName.equals(oName)) {
		
			nameById.put(eid, nName);

			idByName.remove(oName);
			idByName.put(nName, eid);
		}
	}
	
	public void setEntity(String slot, Entity entity) throws Exception {
		String name = entity.getName(), eid = null;
		
		// Example: storing an entity named A under e1 when A already maps to e1 just replaces the
		// stored object; A mapped to e2 throws before anything is stored.
		if((eid = idByName.get(name)) == null) {
			idByName.put(entity.getName(), slot);
		} else {
			if(! eid.equals(slot)) {
				throw new Exception("Entity name exist!!");
			}
		}
		entities.put(slot, entity);
	}
	
	public Entity deleteEntity(String slotId) {

		Entity target = entities.remove(slotId);
		
		// Removes the entity and its idByName entry. A slot that is not present makes target null,
		// and getName then throws NullPointerException.
		idByName.remove(target.getName());
		
		return target;
	}
	
	public Entity deleteEntityByName(String entityName) {

		String  eid = idByName.get(entityName);
		Entity target = entities.remove(eid);
		
		idByName.remove(entityName);
		nameById.remove(eid);
		
		// Runs after the entity maps are cleared and uses the entity id, which the lookup tables
		// are keyed by.
		deleteRelationByEntity(eid);
		
		return target;
	}

	public Relation createRelation(String relationId, String relationName, Entity fromEntity, Entity toEntity) throws Exception {
		
		Relation newRelation = this.relations.get(relationId);
		// Relation ids must be unique; the Relation constructor also throws if either end entity
		// is null.
		if(newRelation == null) {		
			newRelation = new Relation(this, relationId, relationName, fromEntity, toEntity);
			newRelation.setSourceType("local");
			newRelation.setModelType("data");
			registerRelation(newRelation);
		} else {
			throw new Exception("Duplicate relation");
		}
		
		return newRelation;
	}
	
	public void registerRelation(Relation newRelation) throws Exception  {
		setRelation(newRelation);
		// setRelation has already made this call; with an unchanged client id it rewrites the same
		// two entries.
		updateClientIdMap(newRelation.getId(), newRelation.getName(), newRelation.getFrom(), newRelation.getTo());
	}

	public Relation getRelationByNames(String relationName, String fromEntityName, String toEntityName) {
		// Example: name owns, from Person, to Car gives key Person_owns_Car; a key with no entry
		// yields null.
		return this.relations.get(idByClientId.get(Relation.constructClientID(relationName, fromEntityName, toEntityName)));
	}
	
	public void updateRelationClientId(Relation newRelation) {
		
		String rid     = newRelation.getId();				
		// Read before updateClientIdMap overwrites the reverse entry, so the old key is still
		// known.
		String oClientId = clientIdById.get(rid);

		updateClientIdMap(newRelation.getId(), newRelation.getName(), newRelation.getFrom(), newRelation.getTo());

		//remove the old key, unless the names and so the client id are unchanged
		if(!clientIdById.get(rid).equals(oClientId)) {
			idByClientId.remove(oClientId);
		}
	}
	
	private void updateClientIdMap(String rid, String rName, Entity fromEntity, Entity toEntity) {
		
		String clientId           = Relation.constructClientID(rName, fromEntity.getName(), toEntity.getName()), oClientId = null;
	
		// On first registration oClientId is null, and removing a null key from the HashMap does
		// nothing.
		if(! clientId.equals(oClientId = clientIdById.get(rid))) {
			idByClientId.remove(oClientId);
		}
		//id to client Id and vice versa
		idByClientId.put(clientId, rid);
		clientIdById.put(rid, clientId);
	}
	
	public Relation getRelation(String relationId) {
		return this.relations.get(relationId);
	}
	
    /**
     * Returns the relation matches for from entity name
     * @param from
     * @return
     */
    public Collection<Relation> getRelationsByFromName(String from) {

        return getRelationsByNode(this.relationsByFromNode, from);
    }
    
    public Collection<Relation> getRelationsByToName(String to) {

        return getRelationsByNode(this.relationsByToNode, to);
    }
    
    private Collection<Relation> getRelationsByNode(Map<String, Map<String, Set<Relation>>> relationMap, String nodeName) {
    	// A fresh set is returned, so callers can change it without touching the tables.
    	Collection<Relation> relationsHaveSameNodeId = new HashSet<Relation>();
    	
    	// Names are resolved to ids first because the tables are keyed by entity id; an unknown
    	// name leaves nodeId null and the result empty.
    	String nodeId = idByName.get(nodeName);
    	
    	if(relationMap.get(nodeId) != null && relationMap.get(nodeId).values() != null) {
	    	for (Set<Relation> relations : relationMap.get(nodeId).values()) {
				relationsHaveSameNodeId.addAll(relations);
			}        
    	}
    	
    	return relationsHaveSameNodeId;
    }
	
	public void setRelation(Relation relation) {

		updateClientIdMap(relation.getId(), relation.getName(), relation.getFrom(), relation.getTo());
		
		this.relations.put(relation.getId(), relation);
		
        String fromId = relation.getFrom().getId();
        String toId   = relation.getTo().getId();
                    
        // The same relation goes into both tables with its ends swapped.
        buildEntityToRelationLookup(this.relationsByFromNode, fromId, toId, relation);
        buildEntityToRelationLookup(this.relationsByToNode,   toId, fromId, relation);
    }
	
    private void buildEntityToRelationLookup(Map<String, Map<String, Set<Relation>>> relationMap, String entityId1, String entityId2, Relation relation) {
        
    	Map<String, Set<Relation>> relationsMapHaveSameEntity1 = null;
    	
        // Inner maps and sets are created on first use, so a missing entry means no relation has
        // been indexed there.
        if((relationsMapHaveSameEntity1 = relationMap.get(entityId1)) == null) {
        	
            relationsMapHaveSameEntity1 = new HashMap<String, Set<Relation>>();
            
            relationMap.put(entityId1, relationsMapHaveSameEntity1);
        }
        
        Set<Relation> relationsSetHaveSameEntity2 = null;
        if((relationsSetHaveSameEntity2 = relationsMapHaveSameEntity1.get(entityId2)) == null) {
            
        	relationsSetHaveSameEntity2 = new HashSet<Relation>();
            
        	relationsMapHaveSameEntity1.put(entityId2, relationsSetHaveSameEntity2);
        }
        
        relationsSetHaveSameEntity2.add(relation);
    }
	
	public Relation deleteRelation(String rid) {

		// The relation leaves the primary map before its index entries are cleared. An id that is
		// not present makes relation null, which deleteRelationLookup then dereferences.
		Relation relation = this.relations.remove(rid);
		
		deleteRelationLookup(relation);

		return relation;
	}
	
	public Relation deleteRelationByName(String relationName, String fromEntityName, String toEntityName) {

		// A client id with no entry gives a null relation id.
		return deleteRelation(idByClientId.get(Relation.constructClientID(relationName, fromEntityName, toEntityName)));

	}
	
	public void deleteRelationByEntity(String entityId) {
		
		//first collect relations starting from the entity
		Set<String> targetRelationIds = new HashSet<String>();
		
		// Ids are gathered before any deletion because deleteRelation removes from the very sets
		// being iterated, which would throw ConcurrentModificationException. A relation from the
		// entity to itself shows up in both tables, and the set keeps one copy.
		Map<String, Set<Relation>> relationMap = relationsByFromNode.get(entityId);
		
		if(relationMap != null) {
			for(Set<Relation> relations : relationMap.values()) {
				for(Relation relation : relations) {
					targetRelationIds.add(relation.getId());
				}
			}			
		}
		
		//second collect relations ending at the entity
		relationMap = relationsByToNode.get(entityId);
		
		if(relationMap != null) {
			for(Set<Relation> relations : relationMap.values()) {
				for(Relation relation : relations) {
					targetRelationIds.add(relation.getId());
				}
			}			
		}
		
		for(String rid : targetRelationIds) {
			deleteRelation(rid);
		}
	}
	
	public void deleteRelationLookup(Relation relation) {
		
	    //clean the client id map
		String clientId = clientIdById.remove(relation.getId());
		idByClientId.remove(clientId);
		
		//clean the from and to table, 
	    for(Map<String, Set<Relation>> sameFroms : relationsByFromNode.values()) {
	    	for(Set<Relation> relations : sameFroms.values()) {
	    		relations.remove(relation);	    		
	    	}
	    }
	    
	    for(Map<String, Set<Relation>> sameTos : relationsByToNode.values()) {
	    	for(Set<Relation> relations : sameTos.values()) {
	    		relations.remove(relation);	    		
	    	}
	    }		
	}
	
	public Map<String, Entity> getEntities() {
		return entities;
	}

	/**
	 * Replaces the map object only; the name and lookup tables are not rebuilt.
	 */
	public void setEntities(Map<String, Entity> entities) {
		this.entities = entities;
	}

	public Map<String, Relation> getRelations() {
		return relations;
	}

	public void setRelations(Map<String, Relation> relations) {
		this.relations = relations;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJson() {
		
		JSONObject ret = new JSONObject();

		JSONObject holderMap = new JSONObject();
		for(String key : entities.keySet()) {
			holderMap.put(key, entities.get(key).toJson());
		}
		// The nested direction tables are not written; fromJson rebuilds them from each relation.
		ret.put("entities", holderMap);
		
		JSONObject tmpMap = new JSONObject();
		for(String key : idByName.keySet()) {
			tmpMap.put(key, idByName.get(key));
		}
		ret.put("idByName", tmpMap);
		
		tmpMap = new JSONObject();
		for(String key : nameById.keySet()) {
			tmpMap.put(key, nameById.get(key));
		}
		ret.put("nameById", tmpMap);

		
		holderMap = new JSONObject();
		for(String key : relations.keySet()) {
			holderMap.put(key, relations.get(key).toJson());
		}
		ret.put("relations", holderMap);
		
		tmpMap = new JSONObject();
		for(String key : idByClientId.keySet()) {
			tmpMap.put(key, idByClientId.get(key));
		}
		ret.put("idByClientId", tmpMap);
		
		tmpMap = new JSONObject();
		for(String key : clientIdById.keySet()) {
			tmpMap.put(key, clientIdById.get(key));
		}
		ret.put("clientIdById", tmpMap);
		
		return ret;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public Persistable fromJson(JSONObject jsonObj) throws Exception {
		
		// Each of the six sections is required, since getJSONObject throws JSONException if one is
		// missing. Entries are added to the current maps.
		JSONObject tmpMap = jsonObj.getJSONObject("idByName");
		for(String key : tmpMap.keySet()) {
			this.idByName.put(key, tmpMap.getString(key));
		}
		
		tmpMap = jsonObj.getJSONObject("nameById");
		for(String key : tmpMap.keySet()) {
			this.nameById.put(key, tmpMap.getString(key));
		}
		
		tmpMap = jsonObj.getJSONObject("idByClientId");
		for(String key : tmpMap.keySet()) {
			this.idByClientId.put(key, tmpMap.getString(key));
		}
		
		tmpMap = jsonObj.getJSONObject("clientIdById");
		for(String key : tmpMap.keySet()) {
			this.clientIdById.put(key, tmpMap.getString(key));
		}

		// Entities load before relations because Relation.fromJson looks up its fromId and toId
		// through this concept's getEntity.
		JSONObject holderMap = jsonObj.getJSONObject("entities");
		Entity anEntity;
		for(String key : holderMap.keySet()) {
			anEntity = new Entity();
			
			this.entities.put(key, (Entity)anEntity.fromJson(holderMap.getJSONObject(key)));
		}

		holderMap = jsonObj.getJSONObject("relations");
		Relation aRelation;
		String fromId, toId;
		for(String key : holderMap.keySet()) {
			aRelation = new Relation(this);
			
			this.relations.put(key, (Relation)aRelation.fromJson(holderMap.getJSONObject(key)));
			
	        // getFrom returns null if fromId named no loaded entity, and getId then throws
	        // NullPointerException.
	        fromId = aRelation.getFrom().getId();
	        toId   = aRelation.getTo().getId();
	                    
	        buildEntityToRelationLookup(this.relationsByFromNode, fromId, toId, aRelation);
	        buildEntityToRelationLookup(this.relationsByToNode, toId, fromId, aRelation);
		}
		
		// Dumps every map to standard output after each load.
		print();
		
		return this;
	}
	
	/**
	 * Writes each map's toString to standard output, including the two lookup tables that toJson
	 * leaves out.
	 */
	public void print() {
		System.out.println("[Concept::print] entities : " + entities);
		System.out.println("[Concept::print] idByName : " + idByName);
		System.out.println("[Concept::print] nameById : " + nameById);
		System.out.println("[Concept::print] relations : " + relations);
		System.out.println("[Concept::print] idByClientId : " + idByClientId);
		System.out.println("[Concept::print] clientIdById : " + clientIdById);
		System.out.println("[Concept::print] relationsByFromNode : " + relationsByFromNode);
		System.out.println("[Concept::print] relationsByToNode : " + relationsByToNode);
	}

}
