/*
 * Loads the graph database metadata as a Concept graph and shows it in the conversation. execute
 * marks metadata as the active graph. On an explicit fetch request it reads fresh metadata from a
 * local HTTP endpoint, stores it under "metadata" in the project's user data and draws it into the
 * bot response; it then calls clearGraph. fetchMetadata is public and static and can return the
 * stored copy when caching is requested.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tgdb.restful.client.RESTFulQueryHelper;
import com.tibco.tgdb.terminal.model.Concept;
import com.tibco.tgdb.terminal.utility.ModelTransformHelper;
import com.tibco.tge.adapter.api.restful.convBot.Project;
import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TGMetadataHandler extends CommandBuilder implements Parkable  {

	
	@Override
	protected void prepare(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponseData, Map<String, Object> arguments)
			throws Exception {
		String taskId = task.getId();
		String key = userRequest.key;
		String type = userRequest.type;
		Map<String, Object> value = (Map<String, Object>)userRequest.value;
		System.out.println("****[TGMetadataHandler::prepare] dialogId = "+dialogId+", actionId = "+actionId+", taskId = "+taskId+", key = "+key+", type = "+type+", value = "+value);
		try{
			System.out.println("[TGMetadataHandler::prepare] arguments ----- >"+arguments);
			System.out.println("[TGMetadataHandler::prepare] Previous component ----- >"+previousComponent);
			System.out.println("[TGMetadataHandler::prepare] Component ----- >"+component);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		System.out.println("****[TGMetadataHandler::prepare] botResponseData = "+botResponse.value);
	}

	/**
	 * Dialog, action, task and request value must all match before anything is fetched; other
	 * requests only set the active graph and reach clearGraph.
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
		System.out.println("[TGMetadataHandler::execute] dialogId = "+dialogId+", actionId = "+actionId+", taskId = "+taskId+", key = "+key+", type = "+type+", value = "+value);
		try{
			System.out.println("[TGMetadataHandler::execute] arguments ----- >"+arguments);
			System.out.println("[TGMetadataHandler::execute] Previous component ----- >"+previousComponent);
			System.out.println("[TGMetadataHandler::execute] Component ----- >"+component);
			
			
			project.setUserData("activeGraph", "metadata");
			if("metadata".equals(dialogId) && "workOnMetadata".equals(actionId) && "fetchMetadata".equals(taskId) && "fetchMetadata".equals(value)){
				System.out.println("[TGMetadataHandler::execute] 111111111111111111111111 ");
				try{
					// With cacheOn false, each explicit request refetches and replaces the stored
					// metadata; the graph is then read back from user data rather than taken from
					// the return value.
					fetchMetadata(project, false);
					Concept metadataGraph = (Concept)project.getUserData("metadata");
					manipulateGraph("create", metadataGraph , botResponse , true , true);
				}catch(Exception ex){
					ex.printStackTrace();
					System.out.println("[TGMetadataHandler::execute] ennor : "+ex.getMessage());
					throw ex;
				}
				
				System.out.println("[TGMetadataHandler::execute] 222222222222222222222222 ");
			}
			//Checks whether the graph needs to be cleared.
			clearGraph(type, value, "metadata", botResponse);

		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
		System.out.println("****[TGMetadataHandler::execute] botResponseData = "+botResponse.value);
	}

	@Override
	protected void redirect(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponseData, Map<String, Object> arguments)
			throws Exception {
		super.redirect(dialogId, actionId, task, userRequest, botResponse, previousBotResponseData, arguments);
	}
	

	
	/**
	 * With cacheOn true, a stored metadata graph is returned without a request. With cacheOn false
	 * or nothing stored, the endpoint reply is converted to a Concept, stored under "metadata" and
	 * returned. Example: after any fetch, a call with cacheOn true makes no HTTP call.
	 */
	public static Concept fetchMetadata(Project project, boolean cacheOn) throws JSONException, Exception{
		Concept metadataGraph = (Concept)project.getUserData("metadata");
		if(!cacheOn || metadataGraph == null){
			JSONObject content = new JSONObject(RESTFulQueryHelper.get("http://127.0.0.1:10080/api/tgdb/metadata", null));
			metadataGraph = (Concept) new Concept().fromJson(ModelTransformHelper.metadataToConcept(content));
			project.setUserData("metadata", metadataGraph);
		}
		return metadataGraph;
	}
	
}
