/*
 * Defines the contract for chat task handlers: each is bound to a Project and gets the dialog,
 * task, request and response sessions and an arguments map in prepareTask and handleTask, each
 * returning a Session. It also holds caption keys and values shared by implementations.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tge.adapter.api.restful.convBot.Project;
import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;

import java.util.Map;

public interface TaskHandler {
	
	String CAPTION_GREETING_KEY = "caption.greeting";
	
	String CAPTION_FEEDBACK_KEY = "caption.feedback";
	
	String CAPTION_GREETING = "greeting";
	
	String CAPTION_FEEDBACK_SUCCEED = "succeed";
	
	String CAPTION_FEEDBACK_FAIL = "fail";
	
	public Project getProject();
	
	public void setProject(Project project);

	public Session prepareTask(Dialog dialog, Task task, Session request,
			Session response, Map<String, Object> arguments) throws Exception;
	
	public Session handleTask(Dialog dialog, Task task, Session request,
			Session response, Map<String, Object> arguments) throws Exception;

}
