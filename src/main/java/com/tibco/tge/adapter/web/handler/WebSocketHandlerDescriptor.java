/*
 * Mounts JSR-356 WebSocket endpoints in a session-enabled servlet context at the configured
 * "apiContextPath". The context is appended to the shared handler list. Each entry under
 * "endPoints" is a class name, which is loaded and registered with the WebSocket container
 * configured on that context.
 */
package com.tibco.tge.adapter.web.handler;

import com.tibco.tge.deploy.descriptor.Configuration;

import javax.websocket.server.ServerContainer;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.json.JSONObject;

public class WebSocketHandlerDescriptor extends ServletContextHandlerDescriptor {

	@Override
	public ServletContextHandlerDescriptor fromJson(final JSONObject jsonObject) throws Exception {
		super.fromJson(jsonObject);
		return this;
	}

	@Override
	public void registerHandler(HandlerList handlers, LoginService loginService) throws Exception {
        final ServletContextHandler websocket = new ServletContextHandler(ServletContextHandler.SESSIONS);
        websocket.setContextPath(configuration.getMap().get("apiContextPath").getString());

        handlers.addHandler(websocket);

		final ServerContainer wscontainer = WebSocketServerContainerInitializer.configureContext(websocket);
		for (Configuration endPoint : configuration.getMap().get("endPoints").getCollection()) {
			// An endpoint class name that cannot be loaded throws ClassNotFoundException, which
			// stops registration of the remaining endpoints.
			wscontainer.addEndpoint(Class.forName(endPoint.getString()));
		}
	}
}
