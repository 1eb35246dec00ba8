/*
 * Deploys the program once per JVM on the configuration that loadConfiguration(null) returns, and
 * sends requests to it with java.net.http. send lets a test choose the token, or none, and returns
 * the raw response; call adds the fixed test token and parses the body as JSON.
 */
package com.tibco.tge;

import com.tibco.tge.adapter.web.security.jwt.SignInStandIn;
import com.tibco.tge.deploy.GraphEngineDeployer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

/**
 * Starts the program once, as its main does, on the shipped configuration, and calls it over HTTP.
 */
public class TestServer {

	public static final String BASE = "http://127.0.0.1:10080";
	/**
	 * A token signed for the test user, which the bot endpoints accept.
	 */
	public static final String TOKEN = SignInStandIn.token("alice");

	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Read and set only inside the synchronized start, so test classes started in parallel still
	 * deploy a single server on the fixed port.
	 */
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (!started) {
			new GraphEngineDeployer(GraphEngineDeployer.loadConfiguration(null)).start();
			started = true;
		}
	}

	public static HttpResponse<String> send(String method, String url, String token, Object body) throws Exception {
		// A URL starting with "http" is used as given, any other is taken as a path on BASE; a
		// null body sends no body, and any other is sent as its toString, so a JSONObject goes as
		// JSON text.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : BASE + url))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
				.header("Content-Type", "application/json");
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The JSON answer of a call with the test user's token.
	 */
	public static JSONObject call(String method, String path, Object body) throws Exception {
		// Fails with a JSON parse exception if the body is not a JSON object, for example on an
		// error page.
		return new JSONObject(send(method, path, TOKEN, body).body());
	}
}
