package com.tibco.tge.deploy;

import com.tibco.tge.adapter.api.restful.convBot.model.ConversationFactory;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.ConversationImpl;
import com.tibco.tge.adapter.web.handler.ServletContextHandlerDescriptor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Starts the program: reads the deploy configuration, deploys the conversation flows and serves
 * the configured handlers on one Jetty server.
 */
public class GraphEngineDeployer {

	private static GraphEngineDeployer deployer = null;

	private final JSONObject configuration;
	private Server server = null;

	public GraphEngineDeployer(JSONObject configuration) {
		this.configuration = configuration;
	}

	/**
	 * The first argument names a deploy configuration file; without one, deploy.json is read from
	 * the classpath.
	 */
	public static void main(String[] args) throws Exception {
		GraphEngineDeployer graphEngine = new GraphEngineDeployer(loadConfiguration(args.length > 0 ? args[0] : null));
		graphEngine.start();
		graphEngine.server.join();
	}

	public static JSONObject loadConfiguration(String path) throws Exception {
		if (path != null) {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		}
		try (InputStream in = GraphEngineDeployer.class.getClassLoader().getResourceAsStream("deploy.json")) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static GraphEngineDeployer getDeployer() {
		return deployer;
	}

	/**
	 * A relative folder is resolved against the program's home, the working folder.
	 */
	public static String locateFolder(String name) {
		File folder = new File(name);
		return folder.isAbsolute() ? folder.getPath() : new File(System.getProperty("user.dir"), name).getPath();
	}

	public String getServerIp() {
		return configuration.getJSONObject("server").getString("ip");
	}

	public int getServerPort() {
		return configuration.getJSONObject("server").getInt("port");
	}

	/**
	 * The graph database settings: url, user and password.
	 */
	public JSONObject getDatabaseConfiguration() {
		return configuration.getJSONObject("tgdb");
	}

	public void start() throws Exception {
		deployer = this;
		deployConversations();

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(getServerIp());
		connector.setPort(getServerPort());
		server.addConnector(connector);

		// The list is set on the server first, so each handler knows its server when it registers.
		HandlerList handlers = new HandlerList();
		server.setHandler(handlers);
		JSONArray descriptors = configuration.getJSONArray("handlers");
		for (int i = 0; i < descriptors.length(); i++) {
			ServletContextHandlerDescriptor descriptor = ServletContextHandlerDescriptor.getServletContextHandlerDescriptor(descriptors.getJSONObject(i));
			if (!descriptor.disabled()) {
				descriptor.registerHandler(handlers, null);
			}
		}
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * Every flow under conversations/ is deployed under its file name.
	 */
	private void deployConversations() throws Exception {
		for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:conversations/*.json")) {
			String name = resource.getFilename().replaceFirst("\\.json$", "");
			try (InputStream in = resource.getInputStream()) {
				JSONObject flow = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				ConversationFactory.getInstance().deployConversation(name, new ConversationImpl(name).fromJson(flow));
			}
		}
	}
}
