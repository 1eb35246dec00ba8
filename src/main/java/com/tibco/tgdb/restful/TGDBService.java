/*
 * Holds the single TGConnection, which the synchronized instance() creates and connects on first
 * use from the "tgdb" settings of the running GraphEngineDeployer. Each call is passed straight to
 * that connection. instance() needs the deployer to have started, since getDeployer() is null
 * until start() runs.
 */
package com.tibco.tgdb.restful;

import com.tibco.tgdb.connection.TGConnection;
import com.tibco.tgdb.model.TGEntityType;
import com.tibco.tgdb.model.TGNode;
import com.tibco.tgdb.query.TGResultSet;
import com.tibco.tge.deploy.GraphEngineDeployer;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

/**
 * The one connection to the graph database, opened with the settings of the deploy configuration.
 */
public class TGDBService {

	/**
	 * Stays null after a failed connect, so the next instance() call tries again.
	 */
	private static TGDBService me = null;

	private final TGConnection connection;

	private TGDBService(String url, String user, String password) throws Exception {
		connection = new TGConnection(url, user, password);
		// Connecting in the constructor means an instance exists only after connect() returned
		// without error.
		connection.connect();
	}

	public static synchronized TGDBService instance() {
		if (me == null) {
			JSONObject settings = GraphEngineDeployer.getDeployer().getDatabaseConfiguration();
			try {
				me = new TGDBService(settings.getString("url"), settings.getString("user"), settings.getString("password"));
			} catch (Exception e) {
				// The message names only the url; the cause keeps the connection error.
				throw new IllegalStateException("Cannot connect to " + settings.getString("url"), e);
			}
		}
		return me;
	}

	/**
	 * para is {"query": {"queryString", "traversalCondition", "endCondition"}, "traversalDepth"};
	 * the depth defaults to 1.
	 */
	@SuppressWarnings("unchecked")
	public TGResultSet query(Map<String, Object> para) throws Exception {
		Map<String, Object> query = (Map<String, Object>) para.get("query");
		Object depth = para.get("traversalDepth");
		// The depth may arrive as a JSON number or a string, and toString then parseInt accepts
		// both; e.g. 2 or "2" give 2, but 2.5 throws.
		return connection.executeQuery((String) query.get("queryString"), (String) query.get("traversalCondition"),
				(String) query.get("endCondition"), depth != null ? Integer.parseInt(depth.toString()) : 1);
	}

	public Collection<TGEntityType> getNodeTypes() {
		return connection.getNodeTypes();
	}

	public Collection<TGEntityType> getEdgeTypes() {
		return connection.getEdgeTypes();
	}

	public TGResultSet getNode(String nodeType, Map<String, String> key, int depth) throws Exception {
		return connection.getEntity(nodeType, key, depth);
	}

	public TGNode insertNode(String nodeType, Map<String, Object> values) throws Exception {
		return connection.insertNode(nodeType, values);
	}

	public TGResultSet gremlin(String gremlin) throws Exception {
		return connection.executeGremlin(gremlin);
	}
}
