/*
 * Base task handler that splits work between a prepare step and a handle step for subclasses.
 * prepareTask moves the request's "component" map into component, keeps the prior one in
 * previousComponent, then calls prepare. handleTask cannot be overridden. It checks the request
 * against the dialog's selectable action, sends "command" requests to redirect and all others to
 * execute, and always stores a new bot response in the session. component and previousComponent
 * live on the instance, so they only track history while the same handler object serves successive
 * calls.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tge.adapter.api.restful.convBot.Project;
import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.api.restful.convBot.model.State;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.ActionSelect;

import java.util.Map;

public abstract class AbstractTaskHandler implements TaskHandler {
	protected Project project = null;
	/**
	 * Component from the prepareTask call before the latest one; null until the second call.
	 */
	protected Map<String, Object> previousComponent = null;
	protected Map<String, Object> component = null;

	protected abstract void execute(String dialogId, String actionId,
			Task task, Content userRequest, Content botResponse,
			Content previousBotResponseData, Map<String, Object> arguments)
			throws Exception;

	protected abstract void prepare(String dialogId, String actionId,
			Task task, Content userRequest, Content botResponse,
			Content previousBotResponseData, Map<String, Object> arguments)
			throws Exception;

	@Override
	public Project getProject() {
		return project;
	}

	@Override
	public void setProject(Project project) {
		this.project = project;
	}

	@Override
	public Session prepareTask(Dialog dialog, Task task, Session session,
			Session previousSession, Map<String, Object> arguments)
			throws Exception {
		String dialogId = dialog.getId();
		Content userRequest = session.getUserRequest();
		// userRequest.value must be a Map; any other value throws ClassCastException at this cast.
		Map<String, Object> value = (Map<String, Object>) userRequest.value;
		previousComponent = component;
		component = (Map<String, Object>) value.get("component");
		prepare(dialogId, session.currentState().getActionId(), task,
				session.getUserRequest(), session.getBotResponseData(),
				previousSession != null ? previousSession.getBotResponseData()
						: null, arguments);
		return session;
	}

	@Override
	public final Session handleTask(Dialog dialog, Task task, Session session,
			Session previousSession, Map<String, Object> arguments)
			throws Exception {
		State state = session.currentState();
		Content userRequest = session.getUserRequest();
		ActionSelect actions = dialog.getNextSelectableAction(
				state.getActionId(), state.getStage());
		Content botResponse = session.buildEmptyBotResponseData();
		System.out
				.println("* [AbstractTaskHandler::handleTask] Entering : " + this);
		// A request answering the pending selection with a value outside its options gets error
		// code 100, and neither redirect nor execute runs.
		if (actions != null && actions.getKey().equals(userRequest.key)
				&& !actions.containValue(userRequest.value)) {
			session.setErrorCode(100);
		} else if ("command".equals(userRequest.key)) { // Bot command
			String dialogId = dialog.getId();
			String taskId = task.getId();
			String actionId = session.currentState().getActionId();
			String key = userRequest.key;
			Map<String, Object> value = (Map<String, Object>) userRequest.value;
			redirect(dialogId, actionId, task, userRequest, botResponse,
					previousSession != null ? previousSession
							.getBotResponseData() : null, arguments);
			System.out
					.println("* [AbstractTaskHandler::handleTask] Won't build response for command - dialogId = "
							+ dialogId
							+ ", actionId = "
							+ actionId
							+ ", taskId = " + taskId + ", key = " + key + ", value = " + value);
		} else
			try {
				execute(dialog.getId(), session.currentState().getActionId(),
						task, session.getUserRequest(), botResponse,
						previousSession != null ? previousSession
								.getBotResponseData() : null, arguments);
			} catch (Exception e) {
				e.printStackTrace();
				System.out
						.println("[TaskHandler::handleTask] Error : "
								+ e.getMessage());
				session.setErrorCode(100);
			}
		// Reached on every branch, so the session's bot response data is always replaced, even
		// after an error.
		session.setBotResponseData(botResponse);
		return session;
	}

	/**
	 * Hook for "command" requests, which subclasses override; it reads the command name from the
	 * request's value map.
	 */
	protected void redirect(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponseData, Map<String, Object> arguments)
			throws Exception {
		Map<String, Object> value = (Map<String, Object>) userRequest.value;
		String name = (String) value.get("name");
	}
}
