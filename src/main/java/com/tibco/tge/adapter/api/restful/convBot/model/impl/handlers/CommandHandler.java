/*
 * Contract for handling a bot command: given the dialog, task, current and previous session and
 * arguments, it returns a Session.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tge.adapter.api.restful.convBot.model.Dialog;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;

import java.util.Map;

public interface CommandHandler {
	Session handleCommand(Dialog dialog, Task task, Session session,
			Session previousSession, Map<String, Object> arguments);
}
