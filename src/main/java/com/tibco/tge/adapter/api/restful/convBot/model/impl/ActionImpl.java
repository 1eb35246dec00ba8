/*
 * Models one named action of a conversation: a flag asking for listener notification and a link to
 * the dialog that follows it. fromJson fills both from JSON and resolves the next dialog id
 * through the owning conversation, so that conversation's dialogs must already be loaded when
 * actions are read.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl;

import com.tibco.tge.adapter.api.restful.convBot.model.Action;
import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;

import org.json.JSONObject;

public class ActionImpl implements Action {
	
	private ConversationImpl conversation = null;
	private String actionId = null;
	
	private boolean notifyListener = false;
	private String condition = null;
	private Dialog nextDialog = null;
	private Dialog previousDialog = null;
	
	public ActionImpl(String actionId, ConversationImpl conversation) {
		this.conversation = conversation;
		
		setActionId(actionId);
	}
	
	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	@Override
	public String getId() {
		return actionId;
	}

	@Override
	public boolean notifyListener() {
		return notifyListener;
	}

	@Override
	public Dialog nextDialog() {

		return nextDialog;
	}

	@Override
	public Dialog previousDialog() {
		
		return previousDialog;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Action fromJson(JSONObject jsonObj) {
		
		// Keys that are absent leave the defaults in place: no notification and no next dialog.
		if(jsonObj.has("notifyListener")) {
			notifyListener = jsonObj.getBoolean("notifyListener");
		}
		
		if(jsonObj.has("nextDialog")) {
			// getDialog returns a placeholder for unknown ids, so nextDialog is non-null whenever
			// the key is present.
			nextDialog = conversation.getDialog(jsonObj.getString("nextDialog"));
		}
		
		return this;
	}
}
