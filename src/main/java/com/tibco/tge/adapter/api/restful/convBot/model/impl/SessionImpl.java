/*
 * Keeps one user's conversation state: a stack of State entries naming dialog, action and stage,
 * the latest user request, and the bot's greeting, captions and response data. setInitialDialog or
 * fromJson must fill the history first, since nextStage, repeatStage and currentState peek its
 * top. Each stage move asks the Dialog for the task and fills the response data's userInput map
 * from that task's UI controls and selectable actions. toJson and fromJson carry the whole state
 * to and from a JSONObject.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl;

import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.api.restful.convBot.model.State;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;
import com.tibco.tge.adapter.api.restful.convBot.model.UIControl;
import com.tibco.tge.adapter.api.restful.convBot.util.ConvBotHelper;
import com.tibco.tge.persistence.Persistable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionImpl implements Session {

	public Stack<State>		dialogHistory			= null;
	public int				errorCode				= 0;

	private String			userControlType			= null;
	private Content			userRequest				= null;
	private List<String>	botResponseCaption		= null;
	private Content			botResponseData			= null;
	private List<String> botGreetingCaption = null;

	
	public SessionImpl() {
		super();
	}
	
	@Override
	public void setInitialDialog(Dialog dialog, State state,
			Map<String, Object> data) throws Exception {
		if( dialog == null ) {
			throw new Exception("Illegal dialog : " + dialog);
		}

		if( state == null ) {
			throw new Exception("Illegal state : " + state);
		}

		// clear resets the response fields and error code but keeps the user request and the
		// history, so the new state is pushed above earlier ones.
		clear();

		// The task's "greeting" caption expressions are evaluated against data to form the
		// greeting lines.
		setBotGreetingCaption(buildResponse(dialog.getTask(state.getActionId(), state.getStage()).getCaption("greeting"), data));
		// populateBotResponseData expects this empty layout with its userInput map.
		this.botResponseData = buildEmptyBotResponseData();

		populateBotResponseData(dialog, state.getActionId(), state.getStage(), data);

		if( this.dialogHistory == null ) {
			this.dialogHistory = new Stack<State>();
		}
		
		this.dialogHistory.push(state);
	}

	@Override
	public Task nextStage(String actionId, Dialog dialog, Map<String, Object> data) throws Exception {
		return nextStage(actionId, null, dialog, data);
	}

	@Override
	public Task nextStage(String actionId, Integer forceStageId, Dialog dialog, Map<String, Object> data) throws Exception {

		State currentState = this.dialogHistory.peek();
		String currentDialogId = currentState.getDialogId();
		String previousActionId = currentState.getActionId();
		String nextDialogId = dialog.getId();

		// TODO : validate the forceStageId
		if( ! nextDialogId.equals(currentDialogId) ) {
			// Switching dialog pushes a new state for this action at stage forceStageId or 0,
			// leaving the previous dialog's state beneath it.
			currentState = new State(nextDialogId, actionId, null, (forceStageId != null) ? forceStageId : 0);
			if( this.dialogHistory == null ) {
				this.dialogHistory = new Stack<State>();
			}
			this.dialogHistory.push(currentState);
		}
		else if( actionId != null && ! actionId.equals(previousActionId) ){
			// Same dialog, new action: the top state is changed in place and jumps to that
			// action's initial stage; forceStageId is not consulted here.
			currentState.setActionId(actionId).setStage(dialog.getInitialStage(actionId));
		}
		else {
			// Same action: use forceStageId, or else advance one stage and wrap; with 3 tasks at
			// stage 2, (2 + 1) % 3 gives stage 0.
			currentState.setStage( (forceStageId!=null) ? forceStageId : (currentState.getStage() + 1) % dialog.getTaskSize(currentState.getActionId()));
		}
		
		final Task task = dialog.getTask(currentState.getActionId(), currentState.getStage());

		// rebuild the bot response, onto the one that the task handler built, if any
		if( this.botResponseData == null ) {
			this.botResponseData = buildEmptyBotResponseData();
		}
		populateBotResponseData(dialog, currentState.getActionId(), currentState.getStage(), data);

		return task;
	}

	@Override
	public Task repeatStage(Dialog dialog, boolean withGreeting, Map<String, Object> data) throws Exception {
		final State currentState = this.dialogHistory.peek();

		final Task task = dialog.getTask(currentState.getActionId(), currentState.getStage());
		// Unlike nextStage, the response data is always reset before repopulating, so only the
		// current stage's inputs remain.
		this.botResponseData = buildEmptyBotResponseData();
		populateBotResponseData(dialog, currentState.getActionId(), currentState.getStage(), data);

		return task;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public State currentState(){
		return this.dialogHistory.peek();
	}
	
	@Override
	public void setUserRequest(Content userRequest) {
		this.userRequest = userRequest;
	}
	
	@Override
	public Content getUserRequest() {
		return userRequest;
	}

	@Override
	public List<String> getBotResponseCaption() {
		return botResponseCaption;
	}

	@Override
	public void setBotResponseCaption(List<String> botResponseCaption) {
		this.botResponseCaption = botResponseCaption;
	}

	@Override
	public List<String> getBotGreetingCaption() {
		return botGreetingCaption;
	}

	@Override
	public void setBotGreetingCaption(List<String> botGreetingCaption) {
		this.botGreetingCaption = botGreetingCaption;
	}

	@Override
	public String getUserControlType() {
		return userControlType;
	}

	public void setUserControlType(String userControlType) {
		this.userControlType = userControlType;
	}

	@Override
	public Content getBotResponseData() {
		return botResponseData;
	}

	@Override
	public void setBotResponseData(Content botResponseData) {
		this.botResponseData = botResponseData;
	}

	@Override
	public void clear(){
		// Leaves dialogHistory and userRequest untouched; clearUserRequest handles the latter.
		errorCode = 0;
		userControlType = null;
		botResponseCaption = null;
		botResponseData = null;
		botGreetingCaption = null;
	}

	@Override
	public void clearUserRequest(){
		userRequest = null;
	}

	@Override
	public Content buildEmptyBotResponseData() {
		// The layout is {"userInput": {}}; populateBotResponseData casts both levels to HashMap,
		// so response data must come from here.
		final Content cleanContent = new Content();
		final HashMap<String, Object> value = new HashMap<String, Object>();
		final HashMap<String, Object> userInput = new HashMap<String, Object>();

		value.put("userInput", userInput);

		cleanContent.value = value;

		return cleanContent;
	}

	@Override
	public JSONObject toJson(){
		final JSONObject session = new JSONObject();

		// Stack iteration runs bottom to top, so the array keeps push order and fromJson rebuilds
		// the same stack.
		if( dialogHistory != null ) {
			final JSONArray dialogHistoryArr = new JSONArray();
			for(State state: dialogHistory){
				dialogHistoryArr.put(state.toJson());
			}
			session.put("dialogHistory", dialogHistoryArr);
		}

		// errorCode is always written, because fromJson reads it with getInt, which requires the
		// key.
		session.put("errorCode", errorCode);
		session.put("userControlType", userControlType);

		if( userRequest != null ) {
			session.put("userRequest", userRequest.toJson());
		}

		if( botResponseCaption != null ) {
			final JSONArray botResponseCaptionArr = new JSONArray();
			for(String greeting : botResponseCaption) {
				botResponseCaptionArr.put(greeting);
			}
			session.put("botResponseCaption", botResponseCaptionArr);
		}

		if( botResponseData != null ) {
			session.put("botResponseData", botResponseData.toJson());
		}

		if( botGreetingCaption != null ) {
			final JSONArray botGreetingCaptionArr = new JSONArray();
			for(String greeting : botGreetingCaption) {
				botGreetingCaptionArr.put(greeting);
			}
			session.put("botGreetingCaption", botGreetingCaptionArr);
		}

		return session;
	}

	@Override
	public Persistable fromJson(JSONObject session) {
		// States are appended to any existing history rather than replacing it; fields absent from
		// the JSON keep their current values.
		if( session.has("dialogHistory") ) {
			if( dialogHistory == null ) {
				dialogHistory = new Stack<State>();
			}
			for (Object state: session.getJSONArray("dialogHistory")) {
				dialogHistory.add((State)new State().fromJson((JSONObject)state));
			}
		}

		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>");
		System.out.println(dialogHistory);
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>");

		this.errorCode = session.getInt("errorCode");
		// toJson drops the key when the value is null
		this.userControlType = session.optString("userControlType", null);

		if( session.has("userRequest") ) {
			this.userRequest = (Content)(new Content()).fromJson(session.getJSONObject("userRequest"));
		}

		if( session.has("botResponseCaption") ) {
			this.botResponseCaption = new ArrayList<String>();
			for (Object greeting : session.getJSONArray("botResponseCaption")) {
				this.botResponseCaption.add((String)greeting);
			}
		}

		if( session.has("botResponseData") ) {
			this.botResponseData = (Content)(new Content()).fromJson(session.getJSONObject("botResponseData"));
		}

		if( session.has("botGreetingCaption") ) {
			this.botGreetingCaption = new ArrayList<String>();
			for (Object greeting : session.getJSONArray("botGreetingCaption")) {
				this.botGreetingCaption.add((String)greeting);
			}
		}
		return this;
	}


	/**
	 * A null list stays null; otherwise each expression is evaluated separately and the results
	 * keep the list order.
	 */
	private List<String> buildResponse(List<String> captionExpr, Map<String, Object> data) throws Exception {
		if( captionExpr == null ) {
			return null;
		}

		List<String> captions = new ArrayList<String>();
		for(String expr : captionExpr) {
			captions.add(buildResponse(expr, data));
		}

		return captions;
	}

	private String buildResponse(String captionExpr, Map<String, Object> data) throws Exception {
		if( captionExpr == null ) {
			return null;
		}

		// The expression becomes the return value of a JavaScript function called with data, and
		// the result is cast to String: for 'Items: ' + data.count with count 2 it yields "Items:
		// 2".
		String script = String.format("function buildResponse(data) { return %s; }", captionExpr);
		return (String)ConvBotHelper.executeJs(script, "buildResponse", data);
	}

	private void populateBotResponseData(Dialog dialog, String previousAction, int stage, Map<String, Object> data) throws Exception {
		final HashMap<String, Object> value = (HashMap<String, Object>)this.botResponseData.value;
		final HashMap<String, Object> userInput = (HashMap<String, Object>)value.get("userInput");
		// Each UI control is stored under its own key, so two controls sharing a key leave only
		// the last one.
		final Map<String, UIControl> userInputs = dialog.getNextUserInput(previousAction, stage);

		for( String userInputKey: userInputs.keySet() ) {
			final UIControl uiControl = userInputs.get(userInputKey);
			userInput.put(uiControl.getKey(), uiControl.getData(data));
		}

		final ActionSelect taskActionSelect = dialog.getNextSelectableAction(previousAction, stage);
		if( taskActionSelect != null ) {
			// If an entry already sits under the select's name, the new actions are appended to
			// its "actions" list instead of replacing it.
			final Map<String, Object> dynamic = (Map<String, Object>)userInput.get(taskActionSelect.getName());
			if( dynamic != null ) {
				((List<Object>)dynamic.get("actions")).addAll(((List<Object>)((Map<String, Object>)taskActionSelect.getData(data)).get("actions")));
			}
			else{
				userInput.put(taskActionSelect.getName(), taskActionSelect.getData(data));
			}
		}
	}
}
