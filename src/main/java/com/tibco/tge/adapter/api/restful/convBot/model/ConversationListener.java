/*
 * Receives a session when a conversation starts or moves on, with access to its owning project and
 * the last session it handled.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

import com.tibco.tge.adapter.api.restful.convBot.Project;

public interface ConversationListener {
	
	public void setProject(Project project);
	
	public Project getProject();
	
	public Session getLastSession();

	public Session handleInitialAction(Dialog dialog, Session session) throws Exception;

	public Session handleAction(Dialog dialog, Session session) throws Exception;
	
	
	public void clear();
}
