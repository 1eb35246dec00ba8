package com.tibco.tge.adapter.web.security.jwt;

import io.jsonwebtoken.Jwts;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Lets a request to a {@link JWTEnabled} resource through only with a bearer token signed by the
 * {@link SimpleKeyGenerator} key; any other request is answered 401.
 */
@Provider
@JWTEnabled
@Priority(Priorities.AUTHENTICATION)
public class JWTTokenFilter implements ContainerRequestFilter {

	@Override
	public void filter(ContainerRequestContext requestContext) {
		String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		try {
			String token = authorization.substring("Bearer".length()).trim();
			Jwts.parser().setSigningKey(new SimpleKeyGenerator().generateKey()).parseClaimsJws(token);
		} catch (Exception e) {
			requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
		}
	}
}
