package com.tibco.tge.adapter.api.restful.convBot.model;

import com.tibco.tge.adapter.api.restful.convBot.model.impl.ActionInfo;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.ActionSelect;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.DialogImpl;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

/**
 * A dialog groups tasks, each moving through numbered stages. Most lookups take an incoming action
 * id together with a stage number or a task id.
 */
public abstract class Dialog {
	  
	/**
	 * Always returns a DialogImpl.
	 */
	public static Dialog createDialog(String id) {
		return new DialogImpl(id);
	}

	public abstract String getId();
	
	public abstract Task getDefaultTask();	
	
	public abstract int getTaskSize(String actionId);	
	
	public abstract Collection<ActionInfo> getGlobalActionInfos();
	
	public abstract Collection<ActionInfo> getSystemActionInfos();
	
	public abstract void registerAction(Action action);	
	
	public abstract Collection<ActionInfo> getNextActionInfos(String actionId, int stage);	
	
	
	public abstract ActionSelect getNextSelectableAction(String actionId, int stage);
	
	public abstract ActionSelect getSystemAction();	
	
	
	public abstract Map<String, UIControl> getNextUserInput(String actionId, int stage);
	
	public abstract Integer getTaskStageId(String actionId, String taskId);
	
	
	public abstract Action nextAction(Session session, Map<String, Object> arguments );
	
	public abstract Dialog fromJson(JSONObject dialog);
	
	

	/**
	 * getInitialTask and getInitialStage give the entry point of an action before any stage has run.
	 */
	public abstract Task getInitialTask(String actionId);
	
	public abstract Task getTask(String actionId, int stage);
	
	public abstract Task getTask(String actionId, String taskId);
	
	public abstract Integer getInitialStage(String actionId);

}
