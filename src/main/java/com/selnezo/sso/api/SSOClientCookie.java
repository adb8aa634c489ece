/*
 * Cookie-based client. query first checks whether the server passed back an error code as request
 * parameters; if not, it decrypts the SSO_TOKEN cookie through parseParam.
 */
package com.selnezo.sso.api;

import java.io.IOException;
import java.security.InvalidKeyException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;

/**
 * SSOClientCookie 实现标准 Cookie 操作
 * 
 */
public class SSOClientCookie extends SSOClientNonStandard {

	public SSOClientCookie() throws ConfigurationException, InvalidKeyException, IOException {
		super();
	}

	@Override
	public int authType() {
		return 2;
	}

	@Override
	public SSOToken query(HttpServletRequest request) {
		String errorState = request.getParameter(Constants.ERROR_STATE_PARAM_CLIENT);
		if (errorState != null) {
			// 请求服务端出现错误
			String username = request.getParameter(Constants.USERNAME_PARAM_CLIENT);
			// A non-numeric error code throws NumberFormatException to the caller; for
			// BAD_PASSWORD the ec parameter must also be present and numeric.
			ErrorState es = ErrorState.findErrorState(Integer.parseInt(errorState));
			if (es == ErrorState.BAD_PASSWORD) {
				return new SSOToken(Integer.parseInt(request.getParameter(Constants.ERROR_COUNT_PARAM_CLIENT)), username);
			} else {
				return new SSOToken(es, username);
			}
		} else if (request.getCookies() != null) {
			// The first cookie named SSO_TOKEN is used; with no such cookie, or no cookies at all,
			// the result is null.
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(Constants.SSO_TOKEN_COOKIE)) {
					return parseParam(cookie.getValue());
				}
			}
		}
		return null;
	}
}
