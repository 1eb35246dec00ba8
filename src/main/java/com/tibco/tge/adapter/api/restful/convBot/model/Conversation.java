/*
 * A conversation flow that starts or continues a session through a listener and resolves its
 * dialogs by id.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

public interface Conversation {
	
	public String getId();
	
	public Session start(Session session, ConversationListener listener) throws Exception;
	
	public Session continues(String dialogId, Session session, ConversationListener listener) throws Exception;
	
	public Dialog getDialog(String id);
}
