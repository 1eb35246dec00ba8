/*
 * Checks what the deployer serves: on the shared server, the welcome page, the bot projects, the
 * JWT check and a redirect rule. Other tests build separate deployers on port 10081 from the same
 * loaded configuration, with the handler list replaced. These cover disabled entries, WebSocket
 * endpoints registered by class name, and descriptor classes that cannot be loaded. A deployer
 * that does start must be stopped, so that port 10081 is free again.
 */
package com.tibco.tge.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.tge.TestServer;
import com.tibco.tge.adapter.web.security.jwt.SignInStandIn;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GraphEngineDeployerTest {

	/**
	 * WebSocket endpoint that returns each text message unchanged; the test registers it by class
	 * name under its own context path.
	 */
	@ServerEndpoint("/echo")
	public static class Echo {
		@OnMessage
		public String echo(String message) {
			return message;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * The shipped configuration, on another port, with the given handler entries.
	 */
	private static GraphEngineDeployer deployer(JSONArray handlers) throws Exception {
		// Port 10081 keeps this deployer apart from the shared server on 10080, and the handler
		// list is replaced whole rather than merged.
		JSONObject configuration = GraphEngineDeployer.loadConfiguration(null);
		configuration.getJSONObject("server").put("port", 10081);
		configuration.put("handlers", handlers);
		return new GraphEngineDeployer(configuration);
	}

	private static JSONObject handler(String simpleName, boolean disabled, JSONObject configuration) {
		// A handler entry names a class in the adapter.web.handler package, a disabled flag and
		// that handler's own configuration.
		return new JSONObject().put("javaClass", "com.tibco.tge.adapter.web.handler." + simpleName).put("disabled", disabled).put("configuration", configuration);
	}

	@Test
	void startServesTheWelcomePageAndTheBotProjects() throws Exception {
		assertTrue(TestServer.send("GET", "/", null, null).body().contains("Graph Engine"));
		JSONArray projects = TestServer.call("GET", "/api/convbot/projects", null).getJSONArray("data");
		assertTrue(projects.toString().contains("\"GraphDB Viewer\"") && projects.toString().contains("\"GraphDB Gremlin\""));
	}

	@Test
	void botAnswersOnlyATokenSignedWithTheKey() throws Exception {
		// A token from SignInStandIn gets 200; no token, or a token signed with another HS256 key,
		// gets 401.
		assertEquals(200, TestServer.send("GET", "/api/convbot/projects", SignInStandIn.token("bob"), null).statusCode());
		assertEquals(401, TestServer.send("GET", "/api/convbot/projects", null, null).statusCode());
		String forged = Jwts.builder().setSubject("bob").signWith(SignatureAlgorithm.HS256, "another-key".getBytes(StandardCharsets.UTF_8)).compact();
		assertEquals(401, TestServer.send("GET", "/api/convbot/projects", forged, null).statusCode());
	}

	@Test
	void ruleRedirectsToItsLocation() throws Exception {
		// The java.net.http client does not follow redirects by default, so the 302 and its
		// Location header come back as sent.
		HttpResponse<String> response = TestServer.send("GET", "/home", null, null);
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").get().endsWith("/index.html"));
	}

	@Test
	void disabledEntryIsSkippedAndEndpointAnswersUnderItsContext() throws Exception {
		JSONObject rules = new JSONObject().put("rules", new JSONArray().put(new JSONObject().put("pattern", "/home").put("location", "/index.html")));
		JSONObject websocket = new JSONObject().put("apiContextPath", "/ws").put("endPoints", new JSONArray().put(Echo.class.getName()));
		// The rewrite handler is disabled, so /home answers 404 on this server; the WebSocket
		// handler is enabled.
		GraphEngineDeployer deployer = deployer(new JSONArray().put(handler("RewriteHandlerDescriptor", true, rules)).put(handler("WebSocketHandlerDescriptor", false, websocket)));
		deployer.start();
		try {
			assertEquals(404, TestServer.send("GET", "http://127.0.0.1:10081/home", null, null).statusCode());

			// Messages arrive on the container's thread; the queue hands them over, and poll
			// returns null after 10 seconds, which fails the comparison.
			BlockingQueue<String> answers = new LinkedBlockingQueue<>();
			Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
				@Override
				public void onOpen(Session session, EndpointConfig config) {
					session.addMessageHandler(new MessageHandler.Whole<String>() {
						@Override
						public void onMessage(String message) {
							answers.add(message);
						}
					});
				}
			}, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:10081/ws/echo"));
			session.getBasicRemote().sendText("hello");
			assertEquals("hello", answers.poll(10, TimeUnit.SECONDS));
			session.close();
		} finally {
			// Stopping in finally frees port 10081 even when an assertion fails.
			deployer.stop();
		}
	}

	@Test
	void unloadableDescriptorStopsTheStart() throws Exception {
		// An entry with only a class name that cannot be loaded makes start throw, and the message
		// names that class.
		GraphEngineDeployer deployer = deployer(new JSONArray().put(new JSONObject().put("javaClass", "no.such.Descriptor")));
		Exception error = assertThrows(Exception.class, deployer::start);
		assertTrue(error.getMessage().contains("no.such.Descriptor is not loaded"));
	}
}
