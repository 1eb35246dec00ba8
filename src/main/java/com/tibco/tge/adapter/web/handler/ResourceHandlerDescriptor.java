/*
 * Serves static files from the root context "/" using a Jetty ResourceHandler configured from the
 * descriptor's configuration. The welcome files come from "welcomeFiles". The "resourceBase" value
 * is used as a folder on disk when that folder exists, and otherwise as a classpath resource. The
 * resulting context is appended to the shared handler list.
 */
package com.tibco.tge.adapter.web.handler;

import com.tibco.tge.deploy.GraphEngineDeployer;
import com.tibco.tge.deploy.descriptor.Configuration;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;

public class ResourceHandlerDescriptor extends ServletContextHandlerDescriptor  {

	/**
	 * Delegates to the parent and returns this, so the call can be chained.
	 */
	public ServletContextHandlerDescriptor fromJson(final JSONObject jsonObject) throws Exception {
		super.fromJson(jsonObject);
		return this;
	}

	@Override
	public void registerHandler(HandlerList handlers, LoginService loginService) throws Exception {
		
		// Serve static resources
        ResourceHandler resource = new ResourceHandler();
        // Directory listing is on, so a folder with no welcome file shows its contents.
        resource.setDirectoriesListed(true);
		
        final ArrayList<String> welcomeFileList = new ArrayList<>();
        for (Configuration welcomeFile : configuration.getMap().get("welcomeFiles").getCollection()) {
        	welcomeFileList.add(welcomeFile.getString());
        }
		resource.setWelcomeFiles(welcomeFileList.toArray(new String[0]));
        
        
		// A folder on disk takes precedence; the classpath is only used when the located folder
		// does not exist, and there the resource's URI string becomes the base.
		File appFolder = new File(GraphEngineDeployer.locateFolder(configuration.getMap().get("resourceBase").getString()));
		if (appFolder.exists()) {
			resource.setResourceBase(appFolder.getCanonicalPath());
		} else {
			final ClassPathResource cp = new ClassPathResource(configuration.getMap().get("resourceBase").getString());
			resource.setResourceBase(cp.getURI().toString());
		}
        
        
        final ContextHandler rootContextHandler = new ContextHandler("/");
        rootContextHandler.setHandler(resource);
        handlers.addHandler(rootContextHandler);
	}
}
