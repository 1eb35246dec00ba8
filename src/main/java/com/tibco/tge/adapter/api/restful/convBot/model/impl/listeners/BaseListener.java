/*
 * Drives one turn of a conversation bot. handleInitialAction puts the project's conversation
 * history into the bot response. handleAction runs the task handler for the current state, builds
 * feedback and greeting captions by evaluating JavaScript caption expressions, and picks the next
 * dialog and task. The Project given to setProject is shared state that both handlers and
 * getLastSession dereference, so it must be set before they run. One arguments map carries the
 * user request, caption keys and the handler between the task handler, the dialog's choice of
 * action and caption building, and on the success path it is stored on the new current state.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.listeners;

import com.tibco.tge.adapter.api.restful.convBot.Project;
import com.tibco.tge.adapter.api.restful.convBot.ProjectHistory;
import com.tibco.tge.adapter.api.restful.convBot.model.Action;
import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.model.ConversationListener;
import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.api.restful.convBot.model.State;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;
import com.tibco.tge.adapter.api.restful.convBot.model.TransitDialog;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers.Parkable;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers.TaskHandler;
import com.tibco.tge.adapter.api.restful.convBot.util.ConvBotHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseListener implements ConversationListener {
	/**
	 * Key under which the current TaskHandler is exposed to dialog.nextAction; it is removed again
	 * before the arguments are saved on the state.
	 */
	private static String ARGUMENT_HANDLER_KEY = "handler";

	/**
	 * Stays null until setProject is called.
	 */
	private Project project = null;
		
	public BaseListener() {	
	}

	public void setProject(Project project) {		
		this.project = project;		
	}
	
	public Project getProject() {
		return this.project;
	}
	
	public Session getLastSession() {
		return project.getLastSession();		
	}
	
	/**
	 * Expects the bot response data value to be a HashMap, because the history is put into it
	 * under "conversationHistory".
	 */
	public Session handleInitialAction(Dialog dialog, Session session) throws Exception {
		System.out.println("[BaseListener::handleInitialAction] Entering ............. ");
	
		HashMap<String, Object> botResponseData = (HashMap<String, Object>) session.getBotResponseData().value;
		System.out.println("[BaseListener::handleInitialAction] getBotResponseData : " + botResponseData);
	
		List<ProjectHistory> projectHistory = project.getHistory();
		System.out.println("[BaseListener::handleInitialAction] projectHistory : " + projectHistory);

		int size = projectHistory.size();
		// Drops the newest history entry when it has the same state serial number as the current
		// state, so the current turn is not reported as history; e.g. a history ending with sn 7
		// while the current sn is 7 leaves only the earlier turns.
		if (size > 0 && projectHistory.get(size - 1).getDialogState().getSn() == session.currentState().getSn()) {
			projectHistory.remove(size - 1);
		}

		botResponseData.put("conversationHistory", projectHistory);
		
		// A new project gets this session recorded as its first history entry, after the list has
		// already been placed in the response.
		if (project.isNew()) {
			project.recordHistory(session);
		}
		
		System.out.println("[BaseListener::handleInitialAction] current project = " + project);
		return session;
	}
	
	/**
	 * Steps run in a fixed order: task handler, feedback caption, choice of next step, greeting
	 * caption, then saving state and history. On the error path only the feedback caption is set,
	 * and the last session, stored arguments and history stay untouched.
	 */
	public Session handleAction(Dialog dialog, Session session) throws Exception {
		System.out.println("XXXXXXXXXXXXXXX BASE LISTENER HANDLE ACTION ENTERING XXXXXXXXXXXXXXXX");

		Content userRequest = session.getUserRequest();
		System.out.println("[BaseListener::handleAction] USER control = " + session.getUserControlType() + ", key = " + userRequest.key + ", value = " + userRequest.value);
		
		Map<String, Object> arguments = session.currentState().getArguments();
		// A state without arguments gets a fresh map, which is stored back on the state only on
		// the success path.
		if (arguments == null) {
			arguments = new HashMap<>();
		}
		
		arguments.put("userRequest", userRequest);

		State state = session.currentState();
		Task task = dialog.getTask(state.getActionId(), state.getStage());
		TaskHandler handler = Task.getTaskHandler(task.getHandlerClassname(state.getActionId()), project);
		// The error code of the previous answer, sent back with the session, does not carry over.
		session.setErrorCode(0);
		// With no handler class for this action, the session passes through unchanged.
		session = handler != null ? handler.handleTask(dialog, task, session, project.getLastSession(), arguments) : session;

		System.out.println("XXXXXXXXXXX BASE LISTENER PROCESS XXXXXXXXXXXX");
		System.out.println("nextTask = " + task.getId() + " in nextDialog = " + dialog.getId() + ", greeting = " + task.getCaption("greeting") + ", arguments = " + arguments);
		System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

		// A feedback key set by the handler wins; otherwise the error code picks it, e.g. error
		// code 3 gives the FAIL caption and 0 the SUCCEED caption.
		if (arguments.get(TaskHandler.CAPTION_FEEDBACK_KEY) == null) {
			if (session.getErrorCode() > 0) {
				arguments.put(TaskHandler.CAPTION_FEEDBACK_KEY, TaskHandler.CAPTION_FEEDBACK_FAIL);
			} else {
				arguments.put(TaskHandler.CAPTION_FEEDBACK_KEY, TaskHandler.CAPTION_FEEDBACK_SUCCEED);
			}
		}
		session.setBotResponseCaption(buildCaption(TaskHandler.CAPTION_FEEDBACK_KEY, task, arguments));
		
		Dialog nextDialog = null;
		Task nextTask = null;
		boolean suppressGreeting = false;
		
		// Go to the next dialog based upon the action, if any
		if (session.getErrorCode() > 0) {
			nextTask = session.repeatStage(dialog, true, null);
		} else {
			arguments.put(ARGUMENT_HANDLER_KEY, handler);
			Action nextAction = dialog.nextAction(session, arguments);
			if (nextAction == null) {
				nextDialog = dialog;
				// A "list" request that is not on its last item stays on the same stage and
				// suppresses the greeting, so the greeting caption is set to null.
				if("list".equals(userRequest.key) && !userRequest.lastItem) {
					nextTask = session.repeatStage(dialog, false, arguments);
					suppressGreeting = true;
				} else {
					// Move to the next stage of this dialog
					nextTask = session.nextStage(null, dialog, arguments);
				}
			} else {
				String nextActionId = nextAction.getId();
				// Determine next dialog
				nextDialog = nextAction.nextDialog();
				
				// A transit dialog goes back to the parked state of the active topic
				if (nextDialog instanceof TransitDialog) {
					// A transit dialog is replaced by the internal dialog of the parked state,
					// resuming at that state's action and stage.
					State parkedState = project.getRecoverableStateForActiveTopic();
					nextDialog = project.getInternalDialog(nextDialog.getId(), parkedState);
					System.out.println("nextAction = " + nextActionId + ", parkedAction = " + parkedState.getActionId());
					nextTask = session.nextStage(parkedState.getActionId(), parkedState.getStage(), nextDialog, arguments);
				}
				else {
					nextTask = session.nextStage(nextActionId, nextDialog, arguments);
				}

				// Command input starts from the initial task of the next dialog
				if ("command".equals(userRequest.key)) {
					// For "command" input, the task chosen above is overwritten by the next
					// dialog's initial task, and that task's handler may replace the session in
					// prepareTask.
					nextTask = nextDialog.getInitialTask(nextActionId);
					TaskHandler nextHandler = Task.getTaskHandler(nextTask.getHandlerClassname(nextActionId), project);
					session = nextHandler != null ? nextHandler.prepareTask(nextDialog, nextTask, session, null, arguments) : session;
				}
			}

			System.out.println("XXXXXXXXXX BASE LISTENER PREPARE XXXXXXXXXXXXX");
			System.out.println("Key = " + ((Content) arguments.get("userRequest")).key + ", value = " + ((Content) arguments.get("userRequest")).value);
			System.out.println("nextTask = " + nextTask.getId() + " in nextDialog = " + nextDialog.getId() + ", greeting = " + task.getCaption("greeting"));
			System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

			List<String> greeting = null;
			if (!suppressGreeting) {
				if (arguments.get(TaskHandler.CAPTION_GREETING_KEY) == null) {
					arguments.put(TaskHandler.CAPTION_GREETING_KEY, TaskHandler.CAPTION_GREETING);
				}
				greeting = buildCaption(TaskHandler.CAPTION_GREETING_KEY, nextTask, arguments);
			}
			session.setBotGreetingCaption(greeting);

			// Removed so the handler object is not kept in the arguments saved on the state.
			arguments.remove(ARGUMENT_HANDLER_KEY);
			project.setLastSession(session);
			session.currentState().setArguments(arguments);
			if (handler instanceof Parkable && !"uiAction".equals(session.currentState().getDialogId()) && !"toDoActions".equals(session.currentState().getDialogId())) {
				project.setRecoverableStateForActiveTopic(session.currentState());
			}
			
			project.recordHistory(session);
		}
		
		System.out.println("[BaseListener::handleAction] response : " + session.getBotResponseData().value + ", state : " + session.currentState());
		System.out.println("XXXXXXXXXXXXXXX BASE LISTENER HANDLE ACTION LEAVING XXXXXXXXXXXXXXXX");

		return session;
	}
	
	@Override
	public void clear() {
	}

	/**
	 * Looks up the task's caption expressions by the caption name stored under captionKey and
	 * evaluates each one. Because remove consumes the key, the feedback and greeting keys never
	 * stay in the arguments. A null task, or a name with no captions, gives null.
	 */
	private List<String> buildCaption(String captionKey, Task task, Map<String, Object> data) throws Exception {
		if (task == null) {
			return null;
		}
		
		System.out.println(String.format("captionKey = %s, data = %s, task captions = %s", captionKey, data, task.getCaptions()));
		List<String> captionExpr = task.getCaption((String) data.remove(captionKey));
		if (captionExpr == null) {
			return null;
		}

		List<String> captions = new ArrayList<>();
		for (String expr: captionExpr) {
			captions.add(buildCaption(expr, data));
		}
		return captions;
	}

	private String buildCaption(String captionExpr, Map<String, Object> data) throws Exception {
		System.out.println(String.format("[BaseListener::buildResponse] caption = %s, arguments = %s", captionExpr, data));
		if (captionExpr == null) {
			return null;
		}

		// Wraps the expression as the return value of a function, e.g. the expression "Hi " +
		// data.name becomes a buildResponse function that returns that string for the arguments
		// map.
		String script = String.format("function buildResponse(data) { return %s; }", captionExpr);
		return (String) ConvBotHelper.executeJs(script, "buildResponse", data);
	}

}
