/*
 * A task within a dialog: its id, restorable flag, handler class per dialog, captions, UI
 * commands, input controls and following actions. createTask makes the default implementation.
 * getTaskHandler gives one handler per class name per project, creating and caching it on first
 * use.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

import com.tibco.tge.adapter.api.restful.convBot.Project;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.ActionInfo;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.TaskImpl;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers.TaskHandler;
import com.tibco.tge.utilities.MigrationToolHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class Task {
	public static Task createTask(String id) {
		return new TaskImpl(id);
	}

	public static TaskHandler getTaskHandler(String handlerClassname, Project project) throws Exception {
		// No class name means the task has no handler.
		if (handlerClassname == null)
			return null;
		
		TaskHandler handler = project.getTaskHandler(handlerClassname);
		if (handler == null) {
			// Created only when the project has none cached; it is bound to the project and stored
			// so later calls reuse it.
			handler = (TaskHandler) MigrationToolHelper.newObject(handlerClassname);	
			handler.setProject(project);
			project.setTaskHandler(handlerClassname, handler);
		}
		
		return handler;
	}

	public abstract String getId();
	
	public abstract void setId(String id);
	
	
	public abstract boolean isRestorable();
	
	public abstract void setRestorable(boolean isRestorable);
	
	
	public abstract String getHandlerClassname(String dialogId);	
	
	public abstract void setDefaultHandler(String handlerClassname);
	
	
	public abstract List<String> getCaption(String key);

	public abstract Map<String, List<String>> getCaptions();

	
	public abstract Map<String, List<UICommand>> getCommands();

	
	public abstract Map<String, UIControl> getUserInput();


	public abstract ActionInfo getNextAction(String key);
	
	public abstract Collection<ActionInfo> getNextActions();
	
	
	public abstract Task fromJson(JSONObject task);
}
