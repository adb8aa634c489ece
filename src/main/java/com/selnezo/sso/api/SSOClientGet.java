/*
 * GET-parameter client: query returns an error token when the server sent an error code, and
 * otherwise decrypts the token passed in the toss parameter.
 */
package com.selnezo.sso.api;

import java.io.IOException;
import java.security.InvalidKeyException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;

/**
 * GET 自定义实现
 * 
 */
public class SSOClientGet extends SSOClientNonStandard {
	public SSOClientGet() throws ConfigurationException, InvalidKeyException, IOException {
		super();
	}

	@Override
	public int authType() {
		return 3;
	}

	@Override
	public SSOToken query(HttpServletRequest request) {
		// 请求服务端出现错误
		String errorState = request.getParameter(Constants.ERROR_STATE_PARAM_CLIENT);
		if (errorState != null) {
			String username = request.getParameter(Constants.USERNAME_PARAM_CLIENT);
			ErrorState es = ErrorState.findErrorState(Integer.parseInt(errorState));
			if (es == ErrorState.BAD_PASSWORD) {
				// ec is parsed only for BAD_PASSWORD and passed to SSOToken as its count; a
				// missing or non-numeric value throws NumberFormatException.
				return new SSOToken(Integer.parseInt(request.getParameter(Constants.ERROR_COUNT_PARAM_CLIENT)), username);
			} else {
				return new SSOToken(es, username);
			}
		} else {
			// A missing toss parameter reaches parseParam as null, which returns null, meaning no
			// login information.
			String tokenEncrypted = request.getParameter(Constants.TOKEN_PARAM_CLIENT);
			// 解密加密的 Token
			return parseParam(tokenEncrypted);
		}
	}
}
