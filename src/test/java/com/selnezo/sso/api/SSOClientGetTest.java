package com.selnezo.sso.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SSOClientGetTest extends StandInTest {

	@Test
	public void tossGivesItsAccount() throws Exception {
		SSOClientGet client = new SSOClientGet();
		// Token JSON 超过 117 字节，解密走多块
		String toss = login(client, "guest@partner.example", "guest123").get("toss");
		SSOToken token = client.query(request("toss", toss));
		assertEquals("guest@partner.example", token.account());
		assertTrue(token.hasLogon());
		assertFalse(token.isStaff());
	}

	@Test
	public void badOrOldToss() throws Exception {
		SSOClientGet client = new SSOClientGet();
		assertEquals(ErrorState.SERVER_ERROR, client.query(request("toss", client.rsa.encrypt("{}"))).errorState());
		String toss = login(client, "guest@partner.example", "guest123").get("toss");
		// 测试配置 client.tokentimeout=2
		Thread.sleep(2100);
		SSOToken token = client.query(request("toss", toss));
		assertEquals(ErrorState.TOKEN_INVALID, token.errorState());
		assertEquals("guest@partner.example", token.account());
	}
}
