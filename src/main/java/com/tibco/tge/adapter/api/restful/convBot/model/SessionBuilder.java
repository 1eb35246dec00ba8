/*
 * Builds or resumes sessions and hands each to the conversation listener. A new session starts at
 * the default action's next dialog at stage zero. A rebuilt one is re-seeded from the project's
 * history when the user request asks to restore or to mark a favorite. A renewed one just goes
 * through the listener's handleAction. The systemData map is shared by every session this builder
 * sets up.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

import com.tibco.tge.adapter.api.restful.convBot.ProjectHistory;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.SessionImpl;

import java.util.HashMap;

public class SessionBuilder {
	
	HashMap<String, Object> systemData = new HashMap<>();
	
	public SessionBuilder() {
	}
	
	public Session createSession(Action defaultAction, ConversationListener listener) throws Exception {
		System.out.println("[SessionBuilder::createSession] entering ..................");
		
		Dialog defaultDialog = defaultAction.nextDialog();	
		// No task yet and stage zero, the entry point of the dialog.
		State initialState = new State(defaultDialog.getId(), defaultAction.getId(), null, 0);
		
		Session session = new SessionImpl();
		session.setInitialDialog(defaultDialog, initialState, systemData);
		
		return listener.handleInitialAction(defaultDialog, session);				
	}
	
	public Session rebuildSession(Session session, HashMap<String, Dialog> dialogs, ConversationListener listener) throws Exception {
		System.out.println("[SessionBuilder::rebuildSession] entering ..................");
		
		// on a restore or favorite request, re-initialize the session from the targeted state
		Content userRequest = session.getUserRequest();
		if (userRequest != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> targetDialogInfo = (HashMap<String, Object>)userRequest.value;
			// The request value must be a map whose "sn" is an Integer, since the cast from Object
			// unboxes it.
			int sn = (int)targetDialogInfo.get("sn"); 
			State state = null;
			
			if ("restore".equals(userRequest.key)) {
				state = listener.getProject().getHistoricalDialog(sn).getDialogState();
			} else if ("favorite".equals(userRequest.key)) {
				ProjectHistory history = listener.getProject().getHistoricalDialog(sn);
				// An entry that is not restorable is set to not favorite, whatever "on" asks for.
				// The session then carries on from the last session's state.
				history.setFavorite(history.isRestorable()? (Boolean)targetDialogInfo.get("on") : false);
				
				state = listener.getLastSession().currentState();
			}
			
			Dialog targetDialog = dialogs.get(state.getDialogId());
			session.setInitialDialog(targetDialog, state, systemData);	
		}

		
		// The listener gets a null dialog and works from the session as set up above.
		return listener.handleInitialAction(null, session);
	}
	
	public Session renewSession(Session session, Dialog dialog, ConversationListener listener) throws Exception {
		System.out.println("[SessionBuilder::renewSession] entering ..................");
		
		session = listener.handleAction(dialog, session);		
		return session;
	}
	
	public Session restoreSession(Session session, Dialog dialog, HashMap<String, Dialog> dialogs, ConversationListener listener) throws Exception {
		//restore dialog from a previous interaction
		
		System.out.println("[SessionBuilder::restoreSession] entering ..................");
		
		Content userRequest = session.getUserRequest();
		@SuppressWarnings("unchecked")
		HashMap<String, Object> targetDialog = (HashMap<String, Object>)userRequest.value;
		int sn = (int)targetDialog.get("sn");
		
		// Reads the entry one before the requested sn: sn 3 gives timeline index 2.
		ProjectHistory history = listener.getProject().getHistoricalDialog(sn - 1);
		Dialog historicalDialog = dialogs.get(history.getDialogState().getDialogId());
		return renewSession(session, historicalDialog, listener);
	}
}
