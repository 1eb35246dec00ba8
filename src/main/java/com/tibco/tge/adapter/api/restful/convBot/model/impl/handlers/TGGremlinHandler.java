/*
 * Runs a two-turn Gremlin query against the data graph. One turn captures the query text into a
 * JSON query object kept in the project's user data; a later confirmation turn either posts that
 * object to a local HTTP Gremlin endpoint or discards it. A successful result with nodes becomes a
 * Concept graph that is stored as the data graph and drawn into the bot response. The result or
 * error text goes back through the arguments map for the reply caption.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tgdb.terminal.model.Concept;
import com.tibco.tgdb.terminal.utility.ModelTransformHelper;
import com.tibco.tge.adapter.api.restful.convBot.Project;
import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TGGremlinHandler extends CommandBuilder implements Parkable  {

	/**
	 * Only logs the request, the arguments and the components; it changes no project or response
	 * state.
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
		System.out.println("****[TGGremlinHandler::prepare] dialogId = "+dialogId+", actionId = "+actionId+", taskId = "+taskId+", key = "+key+", type = "+type+", value = "+value);
		try{
			System.out.println("[TGGremlinHandler::prepare] arguments ----- >"+arguments);
			System.out.println("[TGGremlinHandler::prepare] Previous component ----- >"+previousComponent);
			System.out.println("[TGGremlinHandler::prepare] Component ----- >"+component);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		System.out.println("****[TGGremlinHandler::prepare] botResponseData = "+botResponse.value);
	}

	/**
	 * Each call marks the data graph as active and ends with clearGraph, whatever dialog, action
	 * or task arrived; only the gremlin dialog's workOnGremlin action does query work.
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
		System.out.println("[TGGremlinHandler::execute] dialogId = "+dialogId+", actionId = "+actionId+", taskId = "+taskId+", key = "+key+", type = "+type+", value = "+value);
		try{
			System.out.println("\n\n\n\n\n[TGGremlinHandler::execute] arguments ----- >"+arguments);
			System.out.println("[TGGremlinHandler::execute] Previous component ----- >"+previousComponent);
			System.out.println("[TGGremlinHandler::execute] Component ----- >"+component);
			
		project.setUserData("activeGraph", "dataGraph");
		if("gremlin".equals(dialogId) && "workOnGremlin".equals(actionId)){
			if("setGremlinString".equals(taskId)){
				// A setGremlinString turn always starts from a fresh query object with traversal
				// depth 1, so new query text replaces any earlier query that was never confirmed.
				JSONObject queryObject = createQueryObject();
				project.setUserData("queryObject", queryObject);
				queryObject.getJSONObject("query").put("gremlinString", value);
			}else if("confirmation".equals(taskId)){
				if("yes".equals(value)){
					/**
					 * Get the current query object
					 * Execute the query
					 */
					
					JSONObject queryResult = execGremlin(project, (JSONObject)project.getUserData("queryObject"));
					
					// The reply is read as an object with a boolean success flag plus a data
					// object or an error object; getBoolean throws if the flag is absent.
					if(queryResult.getBoolean("success")){
						JSONObject data = queryResult.getJSONObject("data");
						if(data.has("nodes")){
							// Only node-bearing results become a graph; the new Concept replaces
							// the stored dataGraph before it is drawn with both trailing flags
							// false.
							Concept dataGraph = (Concept) new Concept().fromJson(ModelTransformHelper.queryResultToConcept(queryResult));
							setAttributeType(dataGraph);
							project.setUserData("dataGraph", dataGraph);
							manipulateGraph("create", dataGraph , botResponse , false , false);
						}else if(data.has("values")){
							
						}
						arguments.put("queryTextResult", data.toString());
					}else{
						arguments.put("queryTextResult", queryResult.getJSONObject("error").toString(2));
					}
					// Success and failure both set queryTextResult before this caption is chosen,
					// so the greeting caption always has a result text to show.
					arguments.put(CAPTION_GREETING_KEY, "greeting_with_query_result");
				}else if("no".equals(value)){
					// Declining drops the pending query, so a later yes has nothing to run until
					// new query text is set.
					project.removeUserData("queryObject");
				}
			}
		}
		
		
		//Checks whether the graph needs to be cleared.
		clearGraph(type, value, "dataGraph", botResponse);

		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
		System.out.println("****[TGGremlinHandler::execute] botResponseData = "+botResponse.value);
	}

	@Override
	protected void redirect(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponseData, Map<String, Object> arguments)
			throws Exception {
		super.redirect(dialogId, actionId, task, userRequest, botResponse, previousBotResponseData, arguments);
	}
	
	private JSONObject createQueryObject(){
		JSONObject queryObject = new JSONObject();
		JSONObject query = new JSONObject();
		queryObject.put("query", query);
		queryObject.put("traversalDepth", 1);
		project.setUserData("queryObject", queryObject);
		return queryObject;
	}
	
	
	/**
	 * Posts the JSON object as a UTF-8 request body and returns the reply parsed as JSON; any
	 * status other than 200 disconnects and throws a RuntimeException carrying the code.
	 */
	public JSONObject execGremlin(Project project, JSONObject json) throws Exception{

		URL url = new URL("http://127.0.0.1:10080/api/tgdb/gremlin");
		  HttpURLConnection conn = (HttpURLConnection) url
				  .openConnection();
		  conn.setDoOutput(true);
		  conn.setRequestMethod("POST");
		  conn.setRequestProperty("Content-Type", "application/json");

		  
		  OutputStream os = conn.getOutputStream();
		  String postBody = json.toString();
		  System.out.println("\n\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		  System.out.println(postBody);
		  System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n\n");
		  os.write(postBody.getBytes(StandardCharsets.UTF_8));
		  os.flush();
		  os.close();

		  if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
		   conn.disconnect();
		   throw new RuntimeException("Failed : HTTP error code : "
		    + conn.getResponseCode());
		  }

		  BufferedReader br = new BufferedReader(new InputStreamReader(
		    (conn.getInputStream()), StandardCharsets.UTF_8));

		  StringBuffer result = new StringBuffer();
		  String line = "";
		  while ((line = br.readLine()) != null) {
			  result.append(line);
		  }

		  br.close();
		  System.out.println(result.toString());
		  conn.disconnect();
		  return new JSONObject(result.toString());
	}

	
	/**
	 * Adds the item to data only when it is not blank, keeping it untrimmed. A missing or
	 * non-Boolean lastItem counts as false through the caught exception. On the last item, a ";"
	 * entry is appended unless the final entry already ends with one, and nextAction and done=true
	 * are set. Example: data ["a"] with {item:"b", lastItem:true} becomes ["a","b",";"] and
	 * returns true.
	 */
	private boolean lastItem(List<String> data, Map<String, Object> value, Map<String, Object> arguments, String nextAction){
		String item = (String)value.get("item");
		if(item!=null && !"".equals(item.trim()))
			data.add(item);
		boolean lastItem = false;
		try{
			lastItem = (Boolean)value.get("lastItem");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		if(lastItem){
			if(data.size() > 0 && !data.get(data.size()-1).endsWith(";"))
				data.add(";");
			arguments.put("nextAction", nextAction);
			arguments.put("done", true);
			return true;
		}
		arguments.put("done", false);
		return false;
	}
}
