package com.tibco.tge.adapter.web.security.jwt;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * Gives the HMAC key that signs and checks the bot's tokens; the same key every time.
 */
public class SimpleKeyGenerator {

	private static final String SECRET = "graph-engine-conversation-bot-signing-key";

	public Key generateKey() {
		return new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
	}
}
