/*
 * Per-conversation state: an error code, the current dialog state, the user's request, and the
 * bot's captions and response data. It also provides steps that move to the next stage or repeat
 * the current one within a dialog. The annotation makes Jackson build SessionImpl whenever a
 * Session is deserialized.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.SessionImpl;
import com.tibco.tge.persistence.Persistable;

import java.util.List;
import java.util.Map;

@JsonDeserialize(as = SessionImpl.class)
public interface Session extends Persistable {
	
	public int getErrorCode();
	
	public void setErrorCode(int errorCode);


	
	public void clear();
	
	public void clearUserRequest();
	
	
	/**
	 * Sets the dialog and state the session starts from, together with shared system data;
	 * SessionBuilder calls it before handing the session to the listener.
	 */
	public void setInitialDialog(Dialog initialDialog, State state, Map<String, Object> systemData) throws Exception;	

	
	public Task nextStage(String actionId, Dialog dialog, Map<String, Object> arguments) throws Exception;
	
	public Task nextStage(String actionId, Integer stage, Dialog dialog, Map<String, Object> arguments) throws Exception;
	
	public Task repeatStage(Dialog dialog, boolean recoverOriginContent, Map<String, Object> arguments) throws Exception;
	
	
	public State currentState();
	
	
	public String getUserControlType();

	
	public void setUserRequest(Content e);
	
	public Content getUserRequest();	
	
	public List<String> getBotGreetingCaption();
	
	public void setBotGreetingCaption(List<String> caption);
	
	public Content getBotResponseData();
	
	public void setBotResponseData(Content data);
	
	public List<String> getBotResponseCaption();
	
	public void setBotResponseCaption(List<String> caption);
	
	public Content buildEmptyBotResponseData();
	

}
