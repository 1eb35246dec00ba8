/*
 * One timeline entry of a project: the dialog state captured at that point, caption lists keyed by
 * name, and favorite and restorable flags. toJson and fromJson convert it to and from a JSON
 * object holding the state, a content object of string arrays and both flags.
 */
package com.tibco.tge.adapter.api.restful.convBot;

import com.tibco.tge.adapter.api.restful.convBot.model.State;
import com.tibco.tge.persistence.Persistable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectHistory implements Persistable {
	private State dialogState = null;
	private List<String> favorites = null;
	private Map<String, List<String>> content = null;
	private boolean isFavorite = false; 
	private boolean isRestorable = true;
	
	public ProjectHistory() {
		favorites =  new ArrayList<String>();
		content = new HashMap<String, List<String>>(); 
	}	
	
	public void setContent( Map<String, List<String>> content) {
		this.content = content;
	}
	
	public Map<String, List<String>> getContent() {
		return this.content;
	}
	
	/**
	 * Replaces any list already under the key; a null list is stored but left out by toJson.
	 */
	public void populateContent(String key, List<String> value) {
		this.content.put(key, value);
	}
	
	public boolean isFavorite() {
		return this.isFavorite;
	}
	
	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
	
	public State getDialogState() {
		return this.dialogState;
	}
	
	public void setDialogState(State dialogState) {
		this.dialogState = dialogState;
	}
	
	public boolean isRestorable() {
		return this.isRestorable;
	}
	
	public void setRestorable(boolean isRestorable) {
		this.isRestorable = isRestorable;
	}

	
	@Override
	public JSONObject toJson() {
		JSONObject history = new JSONObject();
		history.put("dialogState", this.dialogState.toJson());
		
		JSONObject contentObj = new JSONObject();
		// Keys whose list is null are skipped, so they are absent after a round trip.
		for (String key : this.content.keySet()) {
			JSONArray itemsArr = new JSONArray();
			if (this.content.get(key) != null) {
				for (String item : this.content.get(key)) {
					itemsArr.put(item);
				}
				contentObj.put(key, itemsArr);
			}
		}
		history.put("content", contentObj);
		history.put("isFavorite", this.isFavorite);
		history.put("isRestorable", this.isRestorable);
		
		return history;
	}

	@Override
	public Persistable fromJson(JSONObject history) {
		// The nested state is parsed into a fresh State.
		this.dialogState = (State)(new State()).fromJson(history.getJSONObject("dialogState"));
		
		JSONObject contentObj = history.getJSONObject("content");
		// toMap turns each JSON array into a List, which is copied item by item into the content
		// map. Keys already present but absent from the JSON are kept.
		Map<String, Object> temp = contentObj.toMap();
		for (String key : temp.keySet()) {
			if (temp.get(key) != null) {
				List<String> items = new ArrayList<>();
				for(String item : (List<String>) temp.get(key)) {
					items.add(item);
				}
				this.content.put(key, items);
			}
		}		
		
		// Both flags must be present, since getBoolean throws when a key is missing.
		this.isFavorite = history.getBoolean("isFavorite");
		this.isRestorable = history.getBoolean("isRestorable");

		return this;
	}

}
