/*
 * Adds a Jetty RewriteHandler to the shared handler list, with one redirect rule for each entry
 * under "rules". Each rule maps a path "pattern" to a "location".
 */
package com.tibco.tge.adapter.web.handler;

import com.tibco.tge.deploy.descriptor.Configuration;

import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.handler.HandlerList;
import org.json.JSONObject;

public class RewriteHandlerDescriptor extends ServletContextHandlerDescriptor  {

	public ServletContextHandlerDescriptor fromJson(final JSONObject jsonObject) throws Exception {
		super.fromJson(jsonObject);
		return this;
	}

	@Override
	public void registerHandler(final HandlerList handlers, final LoginService loginService) throws Exception {

		final RewriteHandler rewrite = new RewriteHandler();
		// Only the request URI is rewritten and the path info is left alone; the path before
		// rewriting is kept in the "requestedPath" request attribute.
		rewrite.setRewriteRequestURI(true);
		rewrite.setRewritePathInfo(false);
		rewrite.setOriginalPathAttribute( "requestedPath" );

		for (Configuration rule : configuration.getMap().get("rules").getCollection()) {
			rewrite.addRule(new RedirectPatternRule(rule.getMap().get("pattern").getString(), rule.getMap().get("location").getString()));
		}
		handlers.addHandler(rewrite);
		
	}
	
}
