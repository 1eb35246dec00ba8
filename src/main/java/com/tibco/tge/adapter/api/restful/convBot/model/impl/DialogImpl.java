/*
 * Holds one dialog definition parsed from JSON. For every incoming action id it keeps an ordered
 * list of tasks whose list position is the stage number, plus a task-id index over the same tasks.
 * It also keeps three pools of ActionInfo: system, global and task-level. fromJson fills the task
 * lists, initial stages and global actions, setSystemActions supplies the system actions, and
 * registerAction then attaches concrete Action objects to every ActionInfo indexed under that
 * action's id. At run time nextAction asks the current task's next actions first, then global
 * ones, then system ones, and the getNext methods expose the inputs and selectable actions a
 * session should show for an action and stage.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl;

import com.tibco.tge.adapter.api.restful.convBot.model.Action;
import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;
import com.tibco.tge.adapter.api.restful.convBot.model.UIControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogImpl extends Dialog {

	private String										id						= null;

	/**
	 * Per action id, the tasks in stage order; the list index is the stage id used by getTask,
	 * getTaskSize and the stage wrap-around in SessionImpl.
	 */
	private HashMap<String, List<Task>>				taskByActionIdByStageId	= null;

	/**
	 * Same tasks as above, keyed by task id and rebuilt from the stage lists at the end of
	 * fromJson, so a task id repeated within one action's list maps to its last task.
	 */
	private HashMap<String, Map<String, Task>>		taskByActionIdById		= null;

	/**
	 * Stage index of the task named by an incoming action's "task" entry; actions without one
	 * start at stage 0.
	 */
	private HashMap<String, Integer>				actionInitialStages		= null;

	/**
	 * Keyed by every id each ActionInfo answers to, so one ActionInfo may sit under several keys;
	 * setSystemActions must be called before registerAction, getSystemActionInfos or
	 * getSystemAction, because the constructor leaves this map unset.
	 */
	private HashMap<String, ActionInfo>				systemActions			= null;

	private HashMap<String, ActionInfo>				globalActions			= null;

	/**
	 * Next-action ActionInfos declared by tasks, keyed by each of their action ids, so
	 * registerAction can reach them.
	 */
	private HashMap<String, List<ActionInfo>> taskActions = null;

	public DialogImpl(String id) {
		super();
		this.id = id;
		this.taskByActionIdByStageId = new HashMap<String, List<Task>>();
		this.taskByActionIdById = new HashMap<String, Map<String, Task>>();
		this.actionInitialStages = new HashMap<String, Integer>();
		this.globalActions = new HashMap<String, ActionInfo>();
		this.taskActions = new HashMap<String, List<ActionInfo>>();
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public Task getTask(String actionId, int stageId) {
		System.out.println("[DialogImpl::getTask] dialogId = " + getId() + ", actionId = " + actionId + ", stageId = " + stageId);
		// The actionId must be one loaded by fromJson and stageId a valid index into its list; an
		// unknown actionId makes the outer lookup null before the inner get.
		return this.taskByActionIdByStageId.get(actionId).get(stageId);
	}

	@Override
	public Task getTask(String actionId, String taskId) {
		return this.taskByActionIdById.get(actionId).get(taskId);
	}

	@Override
	public Task getInitialTask(String actionId) {
		Integer stageId = this.actionInitialStages.get(actionId);
		// Falls back to stage 0 when fromJson recorded no initial task for this action.
		return this.taskByActionIdByStageId.get(actionId).get((stageId != null) ? stageId : 0);
	}

	@Override
	public Integer getInitialStage(String actionId) {
		if (this.actionInitialStages.get(actionId) == null)
			return 0;
		else
			return this.actionInitialStages.get(actionId);
	}

	@Override
	public Integer getTaskStageId(String actionId, String taskId) {
		int count = 0;
		// Linear scan: the position of the first task with this id is its stage; null when no task
		// matches.
		for (Task task : this.taskByActionIdByStageId.get(actionId)) {
			if (taskId.equals(task.getId()))
				return count;

			count++;
		}

		return null;
	}

	@Override
	public int getTaskSize(String actionId) {
		return this.taskByActionIdByStageId.get(actionId).size();
	}

	public HashMap<String, ActionInfo> getSystemActions() {
		return systemActions;
	}

	public void setSystemActions(HashMap<String, ActionInfo> systemActions) {
		this.systemActions = new HashMap<String, ActionInfo>();
		remapActionKeys(systemActions, this.systemActions);
	}

	/**
	 * The source map's keys are ignored: an ActionInfo answering to "stop" and "quit" is stored
	 * under both keys, so values() of the target lists it once per id.
	 */
	private void remapActionKeys(HashMap<String, ActionInfo> sourceActions, HashMap<String, ActionInfo> targetActions) {
		for (ActionInfo sourceAction : sourceActions.values()) {
			for (String possibleActionId : sourceAction.getActionIds())
				targetActions.put(possibleActionId, sourceAction);
		}
	}

	@Override
	public Collection<ActionInfo> getGlobalActionInfos() {
		return globalActions.values();
	}

	@Override
	public Collection<ActionInfo> getSystemActionInfos() {
		return systemActions.values();
	}

	@Override
	public Task getDefaultTask() {
		return this.taskByActionIdByStageId.get("default").get(0);
	}

	@Override
	public void registerAction(Action action) {
		// Collects every ActionInfo indexed under this id from all three pools, so one Action can
		// be attached to a system info, a global info and several task-level infos at once.
		String actionId = action.getId();
		List<ActionInfo> actionInfos = new ArrayList<ActionInfo>();

		if( this.systemActions.get(actionId) != null ) {
			actionInfos.add(this.systemActions.get(actionId));
		}

		if( this.globalActions.get(actionId) != null ) {
			actionInfos.add(this.globalActions.get(actionId));
		}

		if( this.taskActions.get(actionId) != null ) {
			actionInfos.addAll(this.taskActions.get(actionId));
		}

		for(ActionInfo actionInfo: actionInfos){
			actionInfo.addAction(action);
		}
	}

	@Override
	public Action nextAction(Session session, Map<String, Object> data) {
		// Order matters: the current task's own next actions win over global ones, which win over
		// system ones; the first non-null result ends the search.
		Action nextAction = findNextAction(session, getTask(session
				.currentState().getActionId(), session.currentState()
				.getStage()).getNextActions(), data);

		if (nextAction == null) {
			nextAction = findNextAction(session, getGlobalActionInfos(), data);
		}

		if (nextAction == null) {
			nextAction = findNextAction(session, getSystemActionInfos(), data);
		}

		return nextAction;
	}

	private Action findNextAction(Session session, Collection<ActionInfo> actions, Map<String, Object> data) {
		Action action = null;
		if (!actions.isEmpty()) {
			// Every ActionInfo is matched against the same user request and its key; the
			// collection's iteration order decides which match wins.
			String key = session.getUserRequest().key;
			Content usrReq = session.getUserRequest();
			for (ActionInfo actionInfo : actions) {
				if ((action = actionInfo.nextAction(key, usrReq, data)) != null)
					return action;
			}
			return null;
		} else {
			return null;
		}
	}

	@Override
	public Collection<ActionInfo> getNextActionInfos(String previousAction, int stage) {
		Collection<ActionInfo> nextActionInfos = new ArrayList<ActionInfo>();

		for(ActionInfo actionInfo: globalActions.values()){
			List<String> previousActions = actionInfo.getPreviousActions();
			// An empty previousActions list means the global action is offered after any action.
			if( previousActions.isEmpty() || previousActions.contains(previousAction) ) {
				nextActionInfos.add(actionInfo);
			}
		}

		Collection<ActionInfo> taskActionInfos = null;
		// Any failure here, such as an action with no tasks or a stage beyond its list, is
		// swallowed, and only the matching global actions are returned.
		try {
			taskActionInfos = this.taskByActionIdByStageId.get(previousAction).get(stage).getNextActions();
			if( taskActionInfos != null )
				nextActionInfos.addAll(taskActionInfos);
		} catch (Exception e) {}

		return nextActionInfos;
	}

	@Override
	public Map<String, UIControl> getNextUserInput(String previousAction, int stage) {
		// As with getTask, previousAction must have tasks and stage must be a valid index.
		return this.taskByActionIdByStageId.get(previousAction).get(stage).getUserInput();
	}

	@Override
	public ActionSelect getNextSelectableAction(String previousAction, int stage) {
		ActionSelect actionSelect = new ActionSelect();

		// Merges the "select" property of each offered action into one ActionSelect, globals first
		// and then the task's next actions.
		for(ActionInfo actionInfo: getNextActionInfos(previousAction, stage)){
			if( actionInfo.getProperty("select") != null )
				actionSelect.merge(actionInfo.getProperty("select").getSelect());
		}

		return actionSelect;
	}

	@Override
	public ActionSelect getSystemAction(){
		final ActionSelect actionSelect = new ActionSelect();

		actionSelect.setName("systemActions");
		actionSelect.setType("complex");
		actionSelect.setKey("command");

		// Every value of each system action's "command" property becomes a choice of the returned
		// select, in map iteration order.
		for(ActionInfo actionInfo: systemActions.values()){
			if( actionInfo.getProperty("command") != null ) {
				for( Object possibleValue: actionInfo.getProperty("command").getValueList() ) {
					actionSelect.addAction(possibleValue);
				}
			}
		}
		return actionSelect;
	}

	@Override
	public Dialog fromJson(JSONObject jsonObj) {
		System.out.println("\n\n[DialogImpl::fromJson] dialogId = " + this.id);

		HashMap<String, String> actionToHandler = new HashMap<String, String>();
		HashMap<String, String> actionToInitialTask = new HashMap<String, String>();
		HashMap<String, List<String>> groupToActions = new HashMap<String, List<String>>();

		// First pass: map each task group to the incoming actions that use it, and note each
		// action's handler and initial task id by name only.
		if( jsonObj.has("incomingActions") ) {
			JSONObject incomingActionsObj = jsonObj.getJSONObject("incomingActions");

			for( String incomingActionKey : incomingActionsObj.keySet() ){
				JSONObject incomingActionObj = incomingActionsObj.getJSONObject(incomingActionKey);

				// -----------------------------
				// build the relationship between action and tasks (e.g. there are one or several simple taskGroups associated with an incomingAction)

				List<String> actions = null;
				if( (actions = groupToActions.get(incomingActionObj.getString("taskGroup"))) == null ) {
					actions = new ArrayList<String>();
					groupToActions.put(incomingActionObj.getString("taskGroup"), actions);
				}
				actions.add(incomingActionKey);

				// -----------------------------
				// if defined, record the handler for that incomingAction

				if( incomingActionObj.has("handler") ) {
					actionToHandler.put(incomingActionKey, incomingActionObj.getString("handler"));
				}

				// -----------------------------
				// if defined, keep the initial task to be executed for that incomingAction

				if( incomingActionObj.has("task") ) {
					actionToInitialTask.put(incomingActionKey, incomingActionObj.getString("task"));
				}
			}
		}

		// ------------
		if( jsonObj.has("taskGroups") ) {
			JSONObject taskGroupsObj = jsonObj.getJSONObject("taskGroups");
			JSONArray taskGroups;

			List<Task> actionTasks = null;

			for( String taskGroupKey : taskGroupsObj.keySet() ) {

				if( groupToActions.get(taskGroupKey) != null ) {

					for( String actionKey : groupToActions.get(taskGroupKey) ) {

						// Reuses any list already stored for the action, so a second fromJson call
						// appends new stages after the existing ones.
						if( (actionTasks = this.taskByActionIdByStageId.get(actionKey)) == null ){
							actionTasks = new ArrayList<Task>();
						}

						taskGroups = taskGroupsObj.getJSONArray(taskGroupKey);

						for (int i = 0;i < taskGroups.length(); i++)
						{
							String myActionKey = null;

							// there may be splitted parts for one big task group
							// we must filter these tasks out who don't go along with the current action
							if( taskGroups.getJSONObject(i).has("incomingAction") ) {
								myActionKey = taskGroups.getJSONObject(i).getString("incomingAction");
							}

							// Entries without an "incomingAction" belong to every action of the
							// group.
							if( myActionKey == null || actionKey.equals(myActionKey) ) {
								 String taskId = taskGroups.getJSONObject(i).getString("task");

								 Task task = Task.createTask(taskId).fromJson( taskGroups.getJSONObject(i) );

								 // set handler
								 if( actionToHandler.get(actionKey) != null ){
									 // The handler belongs to the incoming action, so the same
									 // group entry can get different default handlers for
									 // different actions.
									 task.setDefaultHandler(actionToHandler.get(actionKey));
								 }

								 actionTasks.add(task);

								 // set initial task
								 if( task.getId().equals(actionToInitialTask.get(actionKey)) ){
									 // The stage index is the position just added: with tasks
									 // [ask, confirm] and "task": "confirm", the initial stage is
									 // 1.
									 this.actionInitialStages.put(actionKey, actionTasks.size()-1);
								 }

								 // take care of the nextActions
								 List<ActionInfo> actionControls = null;
								 // Index every next action the task declares under each of its
								 // ids, for registerAction.
								 for( ActionInfo actionControl : task.getNextActions() ) {
									 for( String actionId : actionControl.getActionIds() ){
										 if( (actionControls = this.taskActions.get(actionId)) == null ){
											 actionControls = new ArrayList<ActionInfo>();
											 this.taskActions.put(actionId, actionControls);
										 }
										 actionControls.add(actionControl);
									 }
								 }
							}
						}

						this.taskByActionIdByStageId.put(actionKey, actionTasks);
					}
				}
			}
		}

		// Third pass: build the by-id index only after all stage lists are complete.
		Map<String, Task> taskById = null;
		for( String actionId : this.taskByActionIdByStageId.keySet() ) {
			if( (taskById = this.taskByActionIdById.get(actionId)) == null ) {
				taskById = new HashMap<String, Task>();
				this.taskByActionIdById.put(actionId, taskById);
			}

			for(Task task : this.taskByActionIdByStageId.get(actionId)){
				taskById.put(task.getId(), task);
			}
		}

		System.out.println("[DialogImpl::fromJson] taskByActionIdByStageId = " + this.taskByActionIdByStageId);

		// Last pass: each outgoingActions key becomes a global ActionInfo answering to that single
		// id.
		if( jsonObj.has("outgoingActions") ) {
			JSONObject actionsObj = jsonObj.getJSONObject("outgoingActions");
			for (String actionId : actionsObj.keySet()) {
				ArrayList<String> actionIds = new ArrayList<String>();
				actionIds.add(actionId);
				ActionInfo actionInfo = new ActionInfo(actionId);
				JSONObject jsonAction = actionsObj.getJSONObject(actionId);
				List<String> previousActionList = new ArrayList<String>();
				actionInfo.setPreviousActions(previousActionList);
				for (String requestKey : jsonAction.keySet()) {
					// previousActions limits when the action is offered (see getNextActionInfos);
					// every other key is parsed into an ActionProperty of the same name.
					if( "previousActions".equals(requestKey) ){
						JSONArray previousActions = jsonAction.getJSONArray("previousActions");
						for(Object previousAction: previousActions.toList()){
							previousActionList.add((String)previousAction);
						}
					} else {
						ActionProperty requestValues = null;
						if ((requestValues = actionInfo.getProperty(requestKey)) == null) {
						requestValues = new ActionProperty();
						actionInfo.setProperty(requestKey, requestValues);
						}
						requestValues.fromJson(requestKey, jsonAction);
						actionInfo.setActionIds(actionIds);
					}
				}
				this.globalActions.put(actionId, actionInfo);
			}
		}
		return this;
	}
}
