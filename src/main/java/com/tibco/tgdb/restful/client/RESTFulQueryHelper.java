/*
 * Makes blocking HTTP calls with HttpURLConnection. get builds a URL-encoded query string and put
 * sends a JSON body as UTF-8. Both hand the connection to call, which checks the status, reads the
 * whole body as UTF-8 and disconnects in a finally block.
 */
package com.tibco.tgdb.restful.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls a REST service and returns the body of its answer; a status other than 200 throws.
 */
public class RESTFulQueryHelper {

	/**
	 * params may be null; null values are left out of the query string.
	 */
	public static String get(String url, Map<String, List<String>> params) throws Exception {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, List<String>> param : params.entrySet()) {
				for (String value : param.getValue()) {
					if (value != null) {
						// The first pair starts with '?' and later ones with '&'; each list value
						// is its own pair, e.g. {a=[1,2]} gives ?a=1&a=2. The url must carry no
						// query of its own.
						query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
								.append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
					}
				}
			}
		}
		// Opening the connection sends nothing yet; the request goes out when call asks for the
		// status.
		return call((HttpURLConnection) new URL(url + query).openConnection());
	}

	public static String put(String url, JSONObject json) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Output must be enabled before getOutputStream, and the body is written and closed before
		// call reads the answer.
		conn.setDoOutput(true);
		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream os = conn.getOutputStream()) {
			os.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		return call(conn);
	}

	private static String call(HttpURLConnection conn) throws Exception {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any status but 200 throws before the body is read, even other 2xx codes such as
				// 201 or 204.
				throw new RuntimeException("Failed : HTTP error code : " + conn.getResponseCode());
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}
}
