/*
 * Shared base for clients that receive an RSA-encrypted token from the server. It loads the public
 * key after the configuration is read. parseParam decrypts the token, parses it as JSON into an
 * SSOToken and marks it invalid when it is older than tokentimeout.
 */
package com.selnezo.sso.api;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.Date;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 自定义实现的方式
 * 
 */
public abstract class SSOClientNonStandard extends SSOClient {
	private static final Log LOG = LogFactory.getLog(SSOClientNonStandard.class);

	protected RSAPublic rsa;

	protected SSOClientNonStandard() throws ConfigurationException, InvalidKeyException, IOException {
		super();
		rsa = new RSAPublic();
	}

	protected SSOToken parseParam(String tokenEncrypted) {
		if (tokenEncrypted == null) {
			return null;
		}
		String tokenString = rsa.decrypt(tokenEncrypted);
		SSOToken token;
		try {
			token = mapper.readValue(tokenString, SSOToken.class);
			Date date = token.dateCreated();
			// tokentimeout is in seconds: with 60, a token created 61000 ms ago exceeds 60000 and
			// is replaced by a TOKEN_INVALID token that keeps the account.
			long timediff = System.currentTimeMillis() - date.getTime();
			if (timediff > tokentimeout * 1000) {
				LOG.warn("SSO Token is time out of " + tokentimeout + "s");
				token = new SSOToken(ErrorState.TOKEN_INVALID, token.account());
			}
		} catch (Exception e) {
			// Any exception, including a null from failed decryption or unparsable JSON, becomes
			// SERVER_ERROR with an empty username.
			LOG.warn("SSO Server communication failed", e);
			token = new SSOToken(ErrorState.SERVER_ERROR, "");
		}
		return token;
	}
}
