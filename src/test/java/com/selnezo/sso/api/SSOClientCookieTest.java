package com.selnezo.sso.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class SSOClientCookieTest extends StandInTest {

	@Test
	public void cookieGivesItsAccount() throws Exception {
		SSOClientCookie client = new SSOClientCookie();
		String value = login(client, "zhangsan@corp.example", "secret").get(Constants.SSO_TOKEN_COOKIE);
		HttpServletRequest request = request();
		when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("other", "x"), new Cookie("SSO_TOKEN", value) });
		SSOToken token = client.query(request);
		assertEquals("zhangsan@corp.example", token.account());
		assertTrue(token.hasLogon());
	}

	@Test
	public void noTokenCookieOrErrorParameters() throws Exception {
		SSOClientCookie client = new SSOClientCookie();
		assertNull(client.query(request()));
		HttpServletRequest others = request();
		when(others.getCookies()).thenReturn(new Cookie[] { new Cookie("other", "x") });
		assertNull(client.query(others));
		// 错误参数优先于 Cookie
		HttpServletRequest error = request("eoss", "6", "uoss", "lisi");
		String value = login(client, "zhangsan@corp.example", "secret").get(Constants.SSO_TOKEN_COOKIE);
		when(error.getCookies()).thenReturn(new Cookie[] { new Cookie("SSO_TOKEN", value) });
		assertEquals(ErrorState.PASSWORD_EMPTY, client.query(error).errorState());
	}
}
