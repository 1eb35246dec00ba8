package com.tibco.tge.adapter.api.restful.convBot.model;

import com.tibco.tge.adapter.api.restful.convBot.model.impl.ActionInfo;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.ActionSelect;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.DialogImpl;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

/**
 * A dialog groups tasks, each moving through numbered stages. Most lookups take a task id together
 * with a stage number or stage id.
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
	
	public abstract int getTaskSize(String taskId);	
	
	public abstract Collection<ActionInfo> getGlobalActionInfos();
	
	public abstract Collection<ActionInfo> getSystemActionInfos();
	
	public abstract void registerAction(Action action);	
	
	public abstract Collection<ActionInfo> getNextActionInfos(String taskId, int stage);	
	
	
	public abstract ActionSelect getNextSelectableAction(String taskId, int stage);
	
	public abstract ActionSelect getSystemAction();	
	
	
	public abstract Map<String, UIControl> getNextUserInput(String taskId, int stage);
	
	public abstract Integer getTaskStageId(String tasId, String stageId);
	
	
	public abstract Action nextAction(Session session, Map<String, Object> arguments );
	
	public abstract Dialog fromJson(JSONObject dialog);
	
	

	/**
	 * getInitialTask and getInitialStage give the entry point of a task before any stage has run.
	 */
	public abstract Task getInitialTask(String taskId);
	
	public abstract Task getTask(String taskId, int stage);
	
	public abstract Task getTask(String taskId, String stageId);
	
	public abstract Integer getInitialStage(String taskId);

}
