/*
 * Handles the main dialog by logging only: prepare and execute print the dialog, action, task,
 * request value, arguments and components and change no project or response state, while redirect
 * defers to the parent behaviour.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;

import java.util.Map;

public class TGMainHandler extends CommandBuilder implements Parkable  {

	/**
	 * The request value is cast to a map before logging, so this step expects map-valued requests.
	 */
	@Override
	protected void prepare(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponseData, Map<String, Object> arguments)
			throws Exception {
		String taskId = task.getId();
		String key = userRequest.key;
		String type = userRequest.type;
		Map<String, Object> value = (Map<String, Object>)userRequest.value;
		System.out.println("****[TGMainHandler::prepare] dialogId = "+dialogId+", actionId = "+actionId+", taskId = "+taskId+", key = "+key+", type = "+type+", value = "+value);
		try{
			System.out.println("[TGMainHandler::prepare] arguments ----- >"+arguments);
			System.out.println("[TGMainHandler::prepare] Previous component ----- >"+previousComponent);
			System.out.println("[TGMainHandler::prepare] Component ----- >"+component);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		System.out.println("****[ToDoActionHandler::prepare] botResponseData = "+botResponse.value);
	}




	/**
	 * Unlike prepare, the value is kept as a plain Object, so any request type can be logged;
	 * exceptions inside the try are printed and swallowed.
	 */
	@Override
	protected void execute(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponse, Map<String, Object> arguments)
			throws Exception {
		String taskId = task.getId();
		String key = userRequest.key;
		String type = userRequest.type;
		Object value = userRequest.value;
		System.out.println("[TGMainHandler::execute] dialogId = "+dialogId+", actionId = "+actionId+", taskId = "+taskId+", key = "+key+", type = "+type+", value = "+value);
		try{
			System.out.println("[TGMainHandler::execute] arguments ----- >"+arguments);
			System.out.println("[TGMainHandler::execute] Previous component ----- >"+previousComponent);
			System.out.println("[TGMainHandler::execute] Component ----- >"+component);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		System.out.println("****[TGMainHandler::execute] botResponseData = "+botResponse.value);
	}




	/**
	 * Passes every argument unchanged to the parent's redirect, so routing after this step is
	 * entirely the parent's.
	 */
	@Override
	protected void redirect(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponseData, Map<String, Object> arguments)
			throws Exception {
		super.redirect(dialogId, actionId, task, userRequest, botResponse, previousBotResponseData, arguments);
	}
	
	
	
}
