package com.selnezo.sso.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;

public class SSOClientStandardTest extends StandInTest {

	@Test
	public void tokenIdGivesItsAccount() throws Exception {
		SSOClientStandard client = new SSOClientStandard();
		String tokenId = login(client, "zhangsan@corp.example", "secret").get("ioss");
		SSOToken token = client.query(request("ioss", tokenId));
		assertEquals("zhangsan@corp.example", token.account());
		assertTrue(token.hasLogon());
		assertTrue(token.isStaff());
		assertEquals(ErrorState.SUCCESS, token.errorState());
	}

	@Test
	public void errorParameters() throws Exception {
		SSOClientStandard client = new SSOClientStandard();
		SSOToken token = client.query(request("eoss", "2", "uoss", "lisi", "ec", "3"));
		assertEquals(ErrorState.BAD_PASSWORD, token.errorState());
		assertEquals(3, token.errorCount());
		assertEquals("lisi", token.account());
		assertFalse(token.hasLogon());
		assertEquals(ErrorState.ACCOUNT_LOCKED, client.query(request("eoss", "4")).errorState());
		assertEquals(ErrorState.STATE_UNKNOWN, client.query(request("eoss", "99")).errorState());
		assertNull(client.query(request()));
	}

	@Test
	public void unknownTokenIdOrStoppedServer() throws Exception {
		SSOClientStandard client = new SSOClientStandard();
		assertEquals(ErrorState.TOKEN_INVALID, client.query(request("ioss", "no-such-token")).errorState());
		whileStopped(() -> assertEquals(ErrorState.SERVER_ERROR,
				client.query(request("ioss", "no-such-token")).errorState()));
	}

	@Test
	public void lookupsLeaveNoConnectionOpen() throws Exception {
		SSOClientStandard client = new SSOClientStandard();
		String tokenId = login(client, "zhangsan@corp.example", "secret").get("ioss");
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long before = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 40; i++) {
			client.query(request("ioss", tokenId));
		}
		assertTrue(os.getOpenFileDescriptorCount() - before < 20);
	}
}
