package com.selnezo.sso.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SSOClientTest extends StandInTest {
	private static final String SSO = "http://localhost:18090";

	@Test
	public void addressesComeFromProperties() throws Exception {
		SSOClient client = new SSOClientStandard();
		assertEquals(SSO + "/queryByCookie?clientName=testapp&accessURL=http%3A%2F%2Fapp.example%2Fp%3Fa%3D1",
				client.redirectURL("http://app.example/p?a=1"));
		assertEquals(SSO + "/queryByCookie?clientName=testapp&accessURL=", client.redirectURL(null));
		assertEquals(SSO + "/?clientName=testapp&accessURL=http%3A%2F%2Fa%2F&loginFailURL=http%3A%2F%2Ff%2F",
				client.loginURL("http://a/", null, "http://f/"));
		assertEquals(SSO + "/logout?clientName=testapp&accessURL=http%3A%2F%2Fa%2F", client.logoutURL("http://a/"));
		assertEquals("http://a/", client.getAccessURL(request("accessURL", "http://a/")));
		assertNull(client.getAccessURL(request()));
	}

	@Test
	public void unlockAccountStartsFailedTriesAgain() throws Exception {
		SSOClient client = new SSOClientStandard();
		login(client, "zhangsan@corp.example", "bad");
		assertEquals("2", login(client, "zhangsan@corp.example", "bad").get("ec"));
		assertEquals(ErrorState.SUCCESS, client.unlockAccount("zhangsan@corp.example"));
		assertEquals("1", login(client, "zhangsan@corp.example", "bad").get("ec"));
	}

	@Test
	public void unlockAccountErrors() throws Exception {
		SSOClient client = new SSOClientStandard();
		assertEquals(ErrorState.ACCOUNT_NOT_FOUND, client.unlockAccount("nobody@corp.example"));
		whileStopped(() -> assertEquals(ErrorState.SERVER_ERROR, client.unlockAccount("zhangsan@corp.example")));
	}
}
