/*
 * Abstract base for the web handler descriptors. getServletContextHandlerDescriptor instantiates
 * the subclass named by "javaClass" and applies the optional "disabled" flag before loading the
 * rest of the JSON. Subclasses implement registerHandler to add their Jetty handlers to a shared
 * HandlerList.
 */
package com.tibco.tge.adapter.web.handler;

import com.tibco.tge.deploy.GraphEngineDeployer;
import com.tibco.tge.deploy.descriptor.impl.ConfigurableDeployDescriptorImpl;
import com.tibco.tge.utilities.GraphEngineHelper;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.handler.HandlerList;
import org.json.JSONObject;

public abstract class ServletContextHandlerDescriptor extends ConfigurableDeployDescriptorImpl  {

	private boolean disabled = false;
	
	public ServletContextHandlerDescriptor() {
	}

	/**
	 * Fails with an exception when the named class yields no instance. "disabled" defaults to
	 * false when absent, and fromJson runs after the flag is set.
	 */
	public static ServletContextHandlerDescriptor getServletContextHandlerDescriptor(final JSONObject jsonObject) throws Exception {
		final String serviceHandlerClassname = jsonObject.getString("javaClass");
		final ServletContextHandlerDescriptor instance = (ServletContextHandlerDescriptor)GraphEngineHelper.newObject(ServletContextHandlerDescriptor.class.getClassLoader(), serviceHandlerClassname);
		
		if (instance != null) {
			if (jsonObject.has("disabled")) {
				instance.setDisabled(jsonObject.getBoolean("disabled"));
			}
			System.out.println("[ServletContextHandlerDescriptor::getServletContextHandlerDescriptor] Service handler descriptor : " + instance + " is loaded!!");
			instance.fromJson(jsonObject);
			return instance;
		} else {
			throw new Exception(String.format("Service handler descriptor : %s is not loaded!!", serviceHandlerClassname));
		}
	}

	public void setDisabled(final boolean disabled) {
		this.disabled = disabled;
	}
	
	public boolean disabled() {
		return this.disabled;
	}
	
	/**
	 * The server address and port come from the global deployer instance, not from this
	 * descriptor's configuration.
	 */
	protected String getServerIp() {
		return GraphEngineDeployer.getDeployer().getServerIp();
	}
	
	protected int getServerPort() {
		return GraphEngineDeployer.getDeployer().getServerPort();
	}

	public abstract void registerHandler(final HandlerList handlers, final LoginService loginService) throws Exception;
}
