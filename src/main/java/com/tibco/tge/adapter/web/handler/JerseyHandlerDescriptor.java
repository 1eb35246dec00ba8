/*
 * Reads the package list and context path from its configuration map. From them it builds a
 * session-less Jetty context with one Jersey servlet and adds it to the server's handler list.
 */
package com.tibco.tge.adapter.web.handler;

import com.tibco.tge.deploy.descriptor.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Serves the REST resources of the configured "packages", with Jackson for JSON, under the
 * configured "apiContextPath".
 */
public class JerseyHandlerDescriptor extends ServletContextHandlerDescriptor {

	@Override
	public void registerHandler(HandlerList handlers, LoginService loginService) throws Exception {
		final List<String> packages = new ArrayList<>();
		// Both "packages" and "apiContextPath" must be present; if one is missing, get returns
		// null and the next call throws.
		for (Configuration resourcePackage : configuration.getMap().get("packages").getCollection()) {
			packages.add(resourcePackage.getString());
		}
		// Scanning registers the @Path and @Provider classes found in the listed packages.
		final ResourceConfig resourceConfig = new ResourceConfig().packages(packages.toArray(new String[0])).register(JacksonFeature.class);

		final ServletContextHandler api = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		api.setContextPath(configuration.getMap().get("apiContextPath").getString());
		api.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/*");
		handlers.addHandler(api);
	}
}
