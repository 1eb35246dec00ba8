/*
 * Holds one conversational-bot project: a conversation flow looked up by id from the factory, a
 * listener bound back to this project, a timeline of recorded dialog states, cached task handlers
 * and free-form user data. Callers start or continue the conversation through the flow with this
 * project's listener, then call recordHistory to append the session's current state. Each appended
 * state is stamped with a sequence number equal to its index in the timeline. History lookups, the
 * parked recoverable state and the data() summary all read that timeline, so its order matters.
 */
package com.tibco.tge.adapter.api.restful.convBot;

import com.tibco.tge.adapter.api.restful.convBot.model.Conversation;
import com.tibco.tge.adapter.api.restful.convBot.model.ConversationFactory;
import com.tibco.tge.adapter.api.restful.convBot.model.ConversationListener;
import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.api.restful.convBot.model.State;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers.TaskHandler;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.listeners.BaseListener;
import com.tibco.tge.persistence.Persistable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Project implements Persistable {
	/**
	 * Null when built with the one-argument constructor; startConversation and
	 * continueConversation need it set.
	 */
	private Conversation conversation = null;
	private ConversationListener convListener = null;

	
	private String projectId = null;
	private String projectName = null;
	private String currentUser = null;
	
	/**
	 * Next sequence number to stamp. It grows by one per recordHistory call, so it matches the
	 * index of the entry being appended and getHistoricalDialog(sn) finds it.
	 */
	private int currentDialogSN = 0;
	private List<ProjectHistory> timeline = null;
	private HashMap<String, TaskHandler> handlers = null;

	
	private Map<String, Object> userData = new HashMap<>();
	private Object graphData = null; 
	private Session lastSession = null;	
	
	/**
	 * The listener is linked back to this project first so it can reach history and handlers.
	 */
	public Project(String projectName) {
		this.setProjectName(projectName);
		
		convListener = new BaseListener();
		convListener.setProject(this);
		
		this.timeline = new ArrayList<>();
		this.handlers = new HashMap<>();
	}
	
	public Project(String projectName, String conversationFlowId) {
		this(projectName);		
		// Looked up in the factory's registry; an id not deployed there yields null.
		this.conversation = ConversationFactory.getInstance().conversation(conversationFlowId);
	}
	

	
	public Session getLastSession() {
		return this.lastSession;
	}
	
	public void setLastSession(Session lastSession) {
		this.lastSession = lastSession;
	}
	
	
	/**
	 * Last value handed out, kept so ids stay strictly increasing within this project.
	 */
	private long lastId = 0;
	/**
	 * Uses the clock in milliseconds but moves past the last value. Two calls in the same
	 * millisecond 1000 give "id_1000" then "id_1001", and a third call whose clock reads 999 still
	 * gives "id_1002".
	 */
	public String getUniqueId() {
		 long uid  = System.currentTimeMillis();
		 if (uid <= lastId) {
			 uid = lastId + 1;
		 }
		 lastId = uid;
		 
		 return String.format("%s_%s", this.projectId, String.valueOf(uid));
	}
	
	
	/**
	 * The id is taken from the first name set and does not change on later renames here, so
	 * renaming only changes the display name.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
		if (this.projectId == null) {
			this.projectId = projectName;
		}
	}
	
	
	public String getProjectName() {
		return this.projectName;
	}
	
	public String getProjectId() {
		return this.projectId;
	}
	
	
	public Object setUserData(String name, Object data) {
		return userData.put(name, data);
	}

	public Object getUserData(String name) {
		return userData.get(name);
	}
	
	/**
	 * A trailing asterisk removes every key starting with the text before it and returns a list of
	 * the removed values, empty if none matched. Otherwise only the exact key is removed and its
	 * old value, or null, is returned. Keys are gathered first and removed after the loop so the
	 * map is not changed while its key set is being iterated.
	 */
	public Object removeUserData(String name) {
		if (name.endsWith("*")) {
			name = name.substring(0, name.length() - 1);
			List<String> targetNames = new ArrayList<String>();
			List<Object> targets = new ArrayList<Object>();
			for (String key : userData.keySet()) {
				if (key.startsWith(name)) {
					targetNames.add(key);
					targets.add(userData.get(key));
				}
			}
			for (String targetName : targetNames) {
				userData.remove(targetName);
			}
			
			return targets;
		}
		return userData.remove(name);
	}
	
	/**
	 * True only before the first recordHistory call.
	 */
	public boolean isNew() {
		if (this.timeline.size() == 0)
			return true;
		return false;
	}
	
	

	public Session startConversation() throws Exception {
		return startConversation(null);
	}
	
	/**
	 * A null session falls back to the last stored session, which may itself be null.
	 */
	public Session startConversation(Session session) throws Exception {
		return this.conversation.start(session != null ? session : getLastSession(), this.convListener);
	}
	
	public Session continueConversation(String dialogId, Session session) throws Exception {
		return this.conversation.continues(dialogId, session, this.convListener);
	}
	
	


	
	public Dialog getInternalDialog(String dialogId, State state) {
		System.out.println("?????????????? CHECK DIALOG ???????????????");
		System.out.println("dialogId = " + dialogId + ", latestParkedState = " + state + ", state.dialogId = " + state.getDialogId());
		System.out.println("???????????????????????????????????????????");
		
		// Only these two markers resolve to a dialog, taken from the given state's dialog id; any
		// other id gives null.
		if ("LAST_PARKED_DIALOG".equals(dialogId) || "SELECTED_PARKED_DIALOG".equals(dialogId)) {
			return this.conversation.getDialog(state.getDialogId());
		}
		return null;
	}
	
	
	
	private State parkedState = null;
	
	/**
	 * A null argument parks the state of the latest history entry instead.
	 */
	public void setRecoverableStateForActiveTopic(State state) {
		System.out.println("###### SET RECOVERABLE STATE ###########");
		if (state == null) {
			state = this.getLastHistoricalDialog().getDialogState();
		} else {
			this.parkedState = state;
		}
		this.parkedState = state;
		System.out.println("state = " + this.parkedState);
		System.out.println("########################################");
	}
	
	public State getRecoverableStateForActiveTopic() {
		System.out.println("!!!!!!!!!!!!!! CHECK SATAE !!!!!!!!!!!!!!!");
		System.out.println("parkedState = " + this.parkedState + ", this = " + this.hashCode());
		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		
		return this.parkedState;
	}
	
	


	/**
	 * Replaces any handler already stored under the name and binds the handler to this project.
	 */
	public void setTaskHandler(String name, TaskHandler handler) {
		this.handlers.put(name, handler);
		handler.setProject(this);
	}
	
	public TaskHandler getTaskHandler(String name) {
		return this.handlers.get(name);
	}
	
	
	
	/**
	 * Returns a new list, so callers cannot change the timeline, though the entries themselves are
	 * shared.
	 */
	public List<ProjectHistory> getHistory() {
		List<ProjectHistory> temp = new ArrayList<>();
		temp.addAll(this.timeline);
		return temp;
	}
	
	public ProjectHistory getHistoricalDialog(int sn) {
		return this.timeline.get(sn);
	}
	
	/**
	 * Null when no history has been recorded.
	 */
	public ProjectHistory getLastHistoricalDialog() {
		int size = this.timeline.size();
		if (size > 0) {
			return this.timeline.get(size - 1);
		}
		
		return null;
	}
	
	
	/**
	 * Mutates the session's current state in place, then wraps it with the bot captions in a
	 * non-favorite entry. The counter goes up only after the append, so sn stays equal to the
	 * entry's index.
	 */
	public void recordHistory(Session session) {
		State state = session.currentState();
		state.setSn(this.currentDialogSN);
		state.setTimestamp(Calendar.getInstance().getTimeInMillis());

		state.setUsername(this.currentUser);
		
		ProjectHistory history = new ProjectHistory();
		history.setDialogState(state);
		history.populateContent("botGreetingCaption", session.getBotGreetingCaption());
		history.populateContent("botResponseCaption", session.getBotResponseCaption());
		history.setFavorite(false);
		
		this.timeline.add(history);
		this.currentDialogSN ++;
	}
	
	public Object getGraphData() {
		return this.graphData;
	}
	
	public void setGraphData(Object graphData) {
		this.graphData = graphData;
	}
	
	
	/**
	 * Only projectName is read; the id stays as it was.
	 */
	public void update(HashMap<String, String> data) throws Exception {
		 String projectName = data.get("projectName");
		if (projectName != null) {
			this.projectName = projectName;
		}
	}
	
	
	/**
	 * timestamp and username are added only when a last entry with a dialog state exists.
	 */
	public HashMap<String, Object> data() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("projectId", this.projectId);
		data.put("projectName", this.projectName);
		
		if (this.getLastHistoricalDialog() != null && this.getLastHistoricalDialog().getDialogState() != null) {
			data.put("timestamp", this.getLastHistoricalDialog().getDialogState().getTimestamp());
			data.put("username", this.getLastHistoricalDialog().getDialogState().getUsername());
		}
				
		return data;
	}
	
	public String getCurrentUser() {
		return this.currentUser;
	}
	
	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	

	@Override
	public JSONObject toJson() {
		JSONObject project = new JSONObject();
		
		return project;
	}

	@Override
	public Persistable fromJson(JSONObject project) throws Exception {
		return this;
	}
}
