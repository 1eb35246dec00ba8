// Stand-in for the sign-in service, which is not rebuilt here: prints a bearer token for the user
// name given as the first argument, signed with the SimpleKeyGenerator key.
package com.tibco.tge.adapter.web.security.jwt;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;

public class SignInStandIn {

	public static String token(String user) {
		return Jwts.builder().setSubject(user).setIssuedAt(new Date()).signWith(SignatureAlgorithm.HS256, new SimpleKeyGenerator().generateKey()).compact();
	}

	public static void main(String[] args) {
		System.out.println(token(args.length > 0 ? args[0] : "user"));
	}
}
