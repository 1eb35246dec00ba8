/*
 * Loads a conversation definition from JSON and moves sessions through its dialogs. fromJson reads
 * three sections in order: system action entries become ActionInfo objects, each dialog is built
 * and given all of those entries, and each action is built, registered with every dialog and
 * stored; after that, each system action id is mapped to the action its entry holds under that
 * same id. start either creates a session from the "default" system action or rebuilds a given
 * one, and continues renews the session for the requested dialog and then updates the listener
 * project's last history entry with whether its task can be restored.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl;

import com.tibco.tge.adapter.api.restful.convBot.ProjectHistory;
import com.tibco.tge.adapter.api.restful.convBot.model.Action;
import com.tibco.tge.adapter.api.restful.convBot.model.Conversation;
import com.tibco.tge.adapter.api.restful.convBot.model.ConversationListener;
import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.api.restful.convBot.model.SessionBuilder;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;
import com.tibco.tge.adapter.api.restful.convBot.model.TransitDialog;
import com.tibco.tge.adapter.api.restful.convBot.model.UIControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationImpl implements Conversation {
	
	private String id = null;
	private SessionBuilder sessionBuilder = new SessionBuilder();
	/**
	 * System action id to its resolved action; the value can be null when an entry holds no action
	 * under its own id.
	 */
	private HashMap<String, Action> systemActions = new HashMap<String, Action>();
	/**
	 * Dialog id to dialog, filled only by fromJson; also used to rebuild and renew sessions.
	 */
	private HashMap<String, Dialog> dialogs = new HashMap<String, Dialog>();
	private HashMap<String, Action> actions = new HashMap<String, Action>();
	
	public ConversationImpl(String id) {
		this.id = id;
	}
	
	@Override
	public String getId() {
		return this.id;
	}
	
	@Override
	public Session start(Session session, ConversationListener listener)
			throws Exception {

		// No session means a first request; an existing session is treated as a page refresh and
		// rebuilt against the loaded dialogs.
		if (session == null) {
			
			System.out.println("\n\n[ConversationImpl::continues] User requests initial conversation."); 

			// If no action was resolved for "default", null is what reaches createSession.
			session = sessionBuilder.createSession(systemActions.get("default"), listener);
			
		} else {
			
			System.out.println("\n\n[ConversationImpl::continues] User requests refresh page : dialod id = " + session.currentState().getDialogId());
			session = sessionBuilder.rebuildSession(session, dialogs, listener);
		}
		
		System.out.println("[ConversationImpl::start] BOT SAY ::::: " + session.getBotGreetingCaption());
		return session;
	}

	@Override
	public Session continues(String dialogId, Session session, ConversationListener listener) throws Exception {

		System.out.println("\n\n[ConversationImpl::continues] User requests continute conversation :  dialog id = " + dialogId + ", userRequest = " + session.getUserRequest().value);
		
		// An unknown dialog id gives null here, unlike getDialog, which returns a placeholder.
		Dialog targetDialog = dialogs.get(dialogId);
		Session updatedSession = sessionBuilder.renewSession(session, targetDialog, listener);
		
		// After renewal, the last historical dialog state is looked up by its dialog id, action id
		// and stage, and that task's restorable flag is copied onto the history; the project must
		// have a last history entry and every lookup must find its target.
		ProjectHistory history = listener.getProject().getLastHistoricalDialog();
		Task latestHistoricalTask = dialogs.get(history.getDialogState().getDialogId()).getTask(history.getDialogState().getActionId(), history.getDialogState().getStage());
		history.setRestorable(latestHistoricalTask.isRestorable());

		System.out.println("[ConversationImpl::continues] BOT SAY ::::: " + updatedSession.getBotResponseCaption());
		System.out.println("[ConversationImpl::continues] BOT SAY ::::: " + updatedSession.getBotGreetingCaption() + "\n\n");
		
		return updatedSession;
	}
	
	@Override
	public Dialog getDialog(final String dialogId) {
		
		// Unknown ids get an anonymous placeholder that keeps only its id: every lookup on it
		// returns null, getTaskSize returns zero, and registerAction discards the action. It is
		// not stored, so each call for the same unknown id builds a new one.
		Dialog dialog = dialogs.get(dialogId);
		if(dialog == null) {
			
			dialog = new TransitDialog() {

				private String myId = dialogId;
				
				@Override
				public String getId() {
					
					return this.myId;
				}

				@Override
				public void registerAction(Action action) {
					
				}

				@Override
				public Action nextAction(Session session, Map<String, Object> data) {

					return null;
				}

				@Override
				public Integer getInitialStage(String actionId) {
					return null;
				}

				@Override
				public Task getInitialTask(String actionId) {
					return null;
				}

				@Override
				public Integer getTaskStageId(String actionId, String stageName) {

					return null;
				}

				@Override
				public Task getTask(String actionId, int stageId) {
					
					return null;
				}


				@Override
				public Task getTask(String actionId, String stageName) {

					return null;
				}

				@Override
				public TransitDialog fromJson(JSONObject jsonObj) {
					
					return null;
				}

				@Override
				public Collection<ActionInfo> getNextActionInfos(String actionId, int stage) {

					return null;
				}

				@Override
				public Task getDefaultTask() {
					
					return null;
				}

				@Override
				public Collection<ActionInfo> getSystemActionInfos() {
					
					return null;
				}

				@Override
				public Collection<ActionInfo> getGlobalActionInfos() {
					
					return null;
				}

				@Override
				public ActionSelect getNextSelectableAction(String actionId, int stage) {
					
					return null;
				}

				@Override
				public int getTaskSize(String actionId) {
					
					return 0;
				}

				@Override
				public Map<String, UIControl>  getNextUserInput(String actionId, int stage) {

					return null;
				}

				@Override
				public ActionSelect getSystemAction() {

					return null;
				}
			};
		}
		
		return dialog;
	}

	public Conversation fromJson(JSONObject jsonObj) {
		
		HashMap<String, ActionInfo> systemActionInfos = new HashMap<String, ActionInfo>();

		JSONObject systemActionsObj = jsonObj.getJSONObject("systemActions");
		String requestKey;
		ActionInfo actionInfo;
		ActionProperty requestValues;
		
		// Each entry under "systemActions" becomes one ActionInfo; "actions" and "previousActions"
		// are read specially and every other key becomes a property.
		for (String systemActionId : systemActionsObj.keySet()) {

			actionInfo = new ActionInfo(systemActionId);
			JSONObject jsonAction = systemActionsObj.getJSONObject(systemActionId);
			List<String> actionIds = null;

			// "actions" may be an array of ids or a single string; without it, the entry targets
			// only its own id, set further below.
			if (jsonAction.has("actions")) {
				actionIds = new ArrayList<String>();

				Object actionObj = jsonAction.get("actions");

				if (actionObj instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) actionObj).length(); i++) {
						actionIds.add(((JSONArray) actionObj).getString(i));
					}
				} else {
					actionIds.add((String)actionObj);
				}
			}
			
			// Set on every entry, so getPreviousActions gives an empty list rather than null when
			// the key is absent.
			List<String> previousActionList = new ArrayList<String>();
			actionInfo.setPreviousActions(previousActionList);

			for (String key : jsonAction.keySet()) {

				requestKey = key;

				if ("previousActions".equals(requestKey)) {

					JSONArray previousActions = jsonAction.getJSONArray("previousActions");

					for (Object previousAction : previousActions.toList()) {

						previousActionList.add((String)previousAction);
					}

					continue;
					
				} else if ("actions".equals(requestKey)) {

					continue; // already handled above

				} else {

					// Any other key, such as "select", "command" or "condition", becomes an
					// ActionProperty under that name; reusing the existing property lets its
					// fromJson append.
					if((requestValues = actionInfo.getProperty(requestKey)) == null) {
						requestValues = new ActionProperty();
						actionInfo.setProperty(requestKey, requestValues);
					}
					
					requestValues.fromJson(requestKey, jsonAction);
				}
			}

			// An entry "default" without "actions" gets the action ids ["default"].
			if (actionIds == null) {
				actionIds = new ArrayList<String>();
				actionIds.add(systemActionId);
			}

			actionInfo.setActionIds(actionIds);

			systemActionInfos.put(systemActionId, actionInfo);
		}
		
    	JSONObject dialogsObj = jsonObj.getJSONObject("dialogs");
    	Dialog dialog = null;
    	
    	for(String dialogId : dialogsObj.keySet()) {
    		
    		// Dialogs are built before actions because ActionImpl.fromJson resolves nextDialog
    		// through getDialog; the cast requires createDialog to return a DialogImpl, and every
    		// dialog shares the same map of system action entries.
    		dialog = Dialog.createDialog(dialogId).fromJson(dialogsObj.getJSONObject(dialogId));
    		((DialogImpl)dialog).setSystemActions(systemActionInfos);
    		this.dialogs.put(dialogId, dialog);
    	}
    	
    	JSONObject actionsObj = jsonObj.getJSONObject("actions");
    	Action action = null;
    	
    	for(String actionId : actionsObj.keySet()) {
    		
    		// Each action id under "actions" becomes an ActionImpl bound to this conversation.
    		action = new ActionImpl(actionId, this).fromJson(actionsObj.getJSONObject(actionId));	
    		
    		for(Dialog obj : this.dialogs.values()) {
    			// Each action is offered to every dialog, and each dialog's registerAction decides
    			// what to keep.
    			obj.registerAction(action);
    		}
    		
    		this.actions.put(actionId, action);
    	}
    	
    	// map each system action id to its resolved action
    	for(String actionId : systemActionInfos.keySet()) {
    		// Stores what ActionInfo.getAction returns, which is null when the entry holds no
    		// action under its own id; start reads the "default" entry from this map.
    		this.systemActions.put(actionId, systemActionInfos.get(actionId).getAction());    	
    	}
    	
    	return this;
	}
}
