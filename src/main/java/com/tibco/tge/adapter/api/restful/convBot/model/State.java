/*
 * Snapshot of where a conversation stands: which dialog, action, task and stage, with arguments.
 * It also holds the sequence number, time and user stamped when the project records it, and
 * converts to and from JSON for persistence.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

import com.tibco.tge.persistence.Persistable;

import java.util.Map;

import org.json.JSONObject;

public class State implements Persistable  {
	/**
	 * Set by Project.recordHistory to the entry's index in the timeline.
	 */
	private long sn = 0;
	private long timestamp = 0;
	private String username = null; 
	
	private String actionId = null;
	private String dialogId = null;
	
	private int stage = 0;	
	public String task = null;
	
	private Map<String, Object> arguments = null;
	

	
	public State() { }
	
	public State(String dialogId, String actionId, String task, int stage) {
		this.setDialogId(dialogId);
		this.setActionId(actionId);
		this.task = task;
		this.setStage(stage);
	}
	
	
	public long getSn() {
		return sn;
	}
	
	public void setSn(long sn) {
		this.sn = sn;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getActionId() {
		return actionId;
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public State setActionId(String actionId) {
		this.actionId = actionId;
		return this;
	}
	
	public String getDialogId() {
		return dialogId;
	}

	public void setDialogId(String dialogId) {
		this.dialogId = dialogId;
	}	
	
	public int getStage() {
		return stage;
	}

	public void setStage(int stage) {
		this.stage = stage;
	}


	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}	

	

	public Map<String, Object> getArguments() {
		return arguments;
	}

	public void setArguments(Map<String, Object> arguments) {
		this.arguments = arguments;
	}

	@Override
	public String toString() {
		return "sn = " + this.sn + ", timestamp = " + this.timestamp +", username = " + this.username +  ", actionId = " + this.actionId + ", dialogId = " + this.dialogId + ", stage = " + this.stage + ", task = " + this.task + ", arguments = " + this.arguments;
	}

	@Override
	public JSONObject toJson() {
		// sn, timestamp and stage are always written; the other fields are written only when not
		// null, so a null field is simply absent in the JSON.
		JSONObject state = new JSONObject();
		
		state.put("sn", this.sn);
		state.put("timestamp", this.timestamp);
		if (this.username != null) {
			state.put("username", this.username);
		}
		if (this.actionId != null) {
			state.put("actionId", this.actionId);
		}
		if (this.dialogId != null) {
			state.put("dialogId", this.dialogId);
		}
		state.put("stage", this.stage);
		if (this.task != null ) {
			state.put("task", this.task);
		}
		if (arguments != null) {
			state.put("arguments", this.arguments);
		}
		
		return state;
	}

	@Override
	public Persistable fromJson(JSONObject state) {
		// sn, timestamp and stage must be present or the getters throw; optional keys left out
		// keep the current field values.
		this.sn = state.getLong("sn");
		this.timestamp = state.getLong("timestamp");
		if (state.has("username")) {
			this.username = state.getString("username");
		}
		if (state.has("actionId")) {
			this.actionId = state.getString("actionId");
		}
		if (state.has("dialogId")) {
			this.dialogId = state.getString("dialogId");
		}
		this.stage = state.getInt("stage");
		if (state.has("task")) {
			this.task = state.getString("task");
		}

		if (state.has("arguments")) {
			// Arguments must be a JSON object and come back as a new map.
			this.arguments = state.getJSONObject("arguments").toMap();
		}
		
		return this;
	}
}
