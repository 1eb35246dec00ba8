/*
 * Fallback handler named by TaskImpl when a task sets no handler. It keeps no project and ignores
 * setProject, and both handleTask and prepareTask return null rather than a session, so callers
 * get no response from it.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tge.adapter.api.restful.convBot.Project;
import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;

import java.util.Map;

public class DefaultTaskHandler implements TaskHandler {

	@Override
	public Project getProject() {
		return null;
	}

	@Override
	public void setProject(Project project) {
	}

	@Override
	public Session handleTask(Dialog dialog, Task task, Session session,
			Session previousSession, Map<String, Object> arguments)
			throws Exception {
		return null;
	}

	@Override
	public Session prepareTask(Dialog dialog, Task task, Session session,
			Session previousSession, Map<String, Object> arguments)
			throws Exception {
		return null;
	}

}
