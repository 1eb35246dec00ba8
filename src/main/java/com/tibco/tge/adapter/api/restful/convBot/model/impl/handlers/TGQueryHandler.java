/*
 * Drives a chat dialog that builds a graph query step by step, sends it to a local search service
 * and stores the graph it returns. The "workOnQuery" step creates a JSON query object and keeps it
 * in project user data under "queryObject". Later tasks of the "query.simple" or "query.traversal"
 * actions fill in its query string, traversal and end conditions and depth, and a "yes"
 * confirmation posts it. Multi-part text arrives as a series of items that lastItem gathers in
 * listData across calls until the last one comes in, so one handler instance must see a whole
 * series. The resulting Concept is saved as "dataGraph", which is also recorded as the active
 * graph.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TGQueryHandler extends CommandBuilder implements Parkable {
	
	/**
	 * Item buffer shared by every multi-part task of this handler. It grows over several requests
	 * and is cleared only after its contents are written into the query object, so an unfinished
	 * series carries over into the next task that joins items.
	 */
	private List<String> listData = new ArrayList<String>();
	
	/**
	 * Only logs the request, arguments and components, and a failure while logging is printed and
	 * ignored. userRequest.value is cast to a Map before the try, so a non-Map value raises
	 * ClassCastException to the caller.
	 */
	@Override
	protected void prepare(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponseData, Map<String, Object> arguments)
			throws Exception {
		String taskId = task.getId();
		String key = userRequest.key;
		String type = userRequest.type;
		Map<String,Object> value = (Map<String,Object>)userRequest.value;
		System.out.println("****[TGQueryHandler::prepare] dialogId = "+dialogId+", actionId = "+actionId
				+", taskId = "+taskId+", key = "+key+", type = "+type+", value = "+value);
		try {
			System.out.println("[TGQueryHandler::prepare] arguments ----- >"+arguments);
			System.out.println("[TGQueryHandler::prepare] Previous component ----- >"+previousComponent);
			System.out.println("[TGQueryHandler::prepare] Component ----- >"+component);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("****[TGQueryHandler::prepare] botResponseData = "+botResponse.value);
	}
	
	/**
	 * Routes on dialogId, actionId and task id to update or run the stored query, then calls
	 * clearGraph for every request, including dialogs other than "query". Any exception is printed
	 * and rethrown.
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
		System.out.println("[TGQueryHandler::execute] dialogId = "+dialogId+", actionId = "+actionId
				+", taskId = "+taskId+", key = "+key+", type = "+type+", value = "+value);
		try {
			System.out.println("[TGQueryHandler::execute] arguments ----- >"+arguments);
			System.out.println("[TGQueryHandler::execute] Previous component ----- >"+previousComponent);
			System.out.println("[TGQueryHandler::execute] Component ----- >"+component);
			String activeGraphKey = "dataGraph";
			// Marks "dataGraph" as the active graph on every call, and UIActionHandler reads this
			// key to find the Concept it shows.
			project.setUserData("activeGraph", activeGraphKey);
			Concept dataGraph = null;
			if ("query".equals(dialogId)) {
				if ("workOnQuery".equals(actionId)) {
					if (!"backToMainManual".equals(value)) { // don't create a new queryObject when user request backToMainManual 
						createQueryObject();
					}
				}
				else if ("query.simple".equals(actionId)) {
					// Example: items "MATCH a" then "b" with lastItem true give listData ["MATCH
					// a", "b", ";"] and queryString " MATCH a b ;". Each element gets a leading
					// space, so the joined string starts with one.
					if ("setQueryString".equals(taskId)) {
						if (lastItem(listData, (Map<String,Object>)value, arguments, "query.simple") 
								&& listData.size()>0) {
							String queryString = "";
							for(String queryStringElement : listData) {
								queryString += (" "+queryStringElement);
							}
							// Relies on createQueryObject having run in "workOnQuery", because the
							// object is read back from project user data rather than kept in a
							// field.
							JSONObject queryObject = (JSONObject)project.getUserData("queryObject");
							queryObject.getJSONObject("query").put("queryString", queryString);
							listData.clear();							
						}
					} else if ("setTraversalDepth".equals(taskId)) {
						JSONObject queryObject = (JSONObject)project.getUserData("queryObject");
						// The depth falls back to 1 when value is not a String or not an integer,
						// because both the cast and the parse sit inside the try.
						int traversalDepth = 1;
						try {
							traversalDepth = Integer.parseInt((String)value);
						} catch (Exception e) {
							System.out.println("Illegal traversalDepth = "+value+": will use default!");
						}
						queryObject.put("traversalDepth", traversalDepth);
					} else if ("confirmation".equals(taskId)) {
						if ("yes".equals(value)) {
							// The confirmed query is posted, and the resulting graph replaces
							// "dataGraph" and is passed to manipulateGraph as a "create".
							dataGraph = query(project, (JSONObject)project.getUserData("queryObject"));
							project.setUserData("dataGraph", dataGraph);
							manipulateGraph("create", dataGraph, botResponse, false, false);
						} else if ("no".equals(value)) {
							// "no" drops the query object, and any other answer leaves it
							// unchanged.
							project.removeUserData("queryObject");
						}
					}
				}
				else if ("query.traversal".equals(actionId)) {
					if ("setQueryString".equals(taskId)) {
						if (lastItem(listData, (Map<String,Object>)value, arguments, "query.traversal") 
								&& listData.size()>0) {
							String queryString = "";
							for(String queryStringElement : listData) {
								queryString += (" "+queryStringElement);
							}
							JSONObject queryObject = (JSONObject)project.getUserData("queryObject");
							queryObject.getJSONObject("query").put("queryString", queryString);
							listData.clear();
						}
					} else if ("setTraversalCondition".equals(taskId)) {
						// Condition items share listData with the query string, so they only start
						// clean once the previous series has finished and cleared the buffer.
						if (lastItem(listData, (Map<String,Object>)value, arguments, "query.traversal") 
								&& listData.size()>0) {
							String traversalCondition = "";
							for(String traversalConditionElement : listData) {
								traversalCondition += (" "+traversalConditionElement);
							}
						JSONObject queryObject = (JSONObject)project.getUserData("queryObject");
						queryObject.getJSONObject("query").put("traversalCondition", traversalCondition);
						listData.clear();
						}
					} else if ("setEndCondition".equals(taskId)) {
						if (lastItem(listData, (Map<String,Object>)value, arguments, "query.traversal") 
								&& listData.size()>0) {
							String endCondition = "";
							for(String endConditionElement : listData) {
								endCondition += (" "+endConditionElement);
							}
						JSONObject queryObject = (JSONObject)project.getUserData("queryObject");
						queryObject.getJSONObject("query").put("endCondition", endCondition);
						listData.clear();
						}
					} else if ("setTraversalDepth".equals(taskId)) {
						JSONObject queryObject = (JSONObject)project.getUserData("queryObject");
						int traversalDepth = 1;
						try {
							traversalDepth = Integer.parseInt((String)value);
						} catch (Exception e) {
							System.out.println("Illegal traversalDepth = "+value+": will use default!");
						}
						queryObject.put("traversalDepth", traversalDepth);
					} else if ("confirmation".equals(taskId)) {
						if ("yes".equals(value)) {
							JSONObject queryObject = (JSONObject)project.getUserData("queryObject");
							dataGraph = query(project, queryObject);
							project.setUserData("dataGraph", dataGraph);
							manipulateGraph("create", dataGraph, botResponse, false, false);
						} else if ("no".equals(value)) {
							project.removeUserData("queryObject");
						}
					}
				}
			}
			clearGraph(type, value, activeGraphKey, botResponse);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		System.out.println("****[TGQueryHandler::execute] botResponseData = "+botResponse.value);
	}
	
	@Override
	protected void redirect(String dialogId, String actionId, Task task,
			Content userRequest, Content botResponse,
			Content previousBotResponseData,
			Map<String, Object> arguments) throws Exception {
		super.redirect(dialogId, actionId, task, userRequest, botResponse, previousBotResponseData, arguments);
	}

	/**
	 * Starts an empty query {"query": {}, "traversalDepth": 1}. Storing it replaces any earlier
	 * query object under "queryObject".
	 */
	private JSONObject createQueryObject() {
		JSONObject queryObject = new JSONObject();
		JSONObject query = new JSONObject();
		queryObject.put("query", query);
		queryObject.put("traversalDepth", 1);
		project.setUserData("queryObject", queryObject);
		return queryObject;
	}
	
	/**
	 * Posts the JSON body as UTF-8 to the search endpoint and turns the JSON reply into a Concept.
	 * A status other than 200 disconnects and throws RuntimeException with the code. Response
	 * lines are concatenated without line breaks before parsing.
	 */
	public Concept query(Project project, JSONObject json) throws Exception {
		URL url = new URL("http://127.0.0.1:10080/api/tgdb/search");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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
			throw new RuntimeException("Failed : HTTP error code : " + conn.getResponseCode());
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
		StringBuffer result = new StringBuffer();
		String line = "";
		while ((line = br.readLine()) != null) {
			result.append(line);
		}
		br.close();
		System.out.println(result.toString());
		Concept queryResultGraph = (Concept)new Concept().fromJson(ModelTransformHelper.queryResultToConcept(new JSONObject(result.toString())));
		setAttributeType(queryResultGraph);// add it here to ensure the graph has type info for Attribute
		conn.disconnect();
		return queryResultGraph;
	}

    /**
     * Adds a non-blank item to data and reports whether the series is complete. A "lastItem" flag
     * that is missing or not a Boolean makes the cast throw, and the exception is printed while
     * the flag counts as false. On the last item it sets "done" true and "nextAction" in arguments
     * and returns true; otherwise it sets "done" false.
     */
    private boolean lastItem(List<String> data, Map<String,Object> value, Map<String, Object> arguments, String nextAction) {
		String item = (String)value.get("item");
    	if (item != null && !"".equals(item.trim())) {
    		data.add(item);
    	}
  		boolean lastItem = false;
    	try {
    		lastItem = (boolean)value.get("lastItem");
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	if (lastItem) {
    		// Appends ";" unless the last entry already ends with one: a last entry of "b;" adds
    		// nothing and later yields " a b;". An empty list gets no ";", and the caller's size
    		// check then skips the write.
    		if (data.size()>0 && !data.get(data.size()-1).endsWith(";")) {
    			data.add(";");
    		}
    		arguments.put("nextAction", nextAction);
    		arguments.put("done", true);
    		return true;
    	} else {
    		arguments.put("done", false);
    		return false;
    	}
    }

}
