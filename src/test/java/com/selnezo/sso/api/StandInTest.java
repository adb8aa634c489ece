package com.selnezo.sso.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.selnezo.sso.stub.SSOServer;

/**
 * 在测试 JVM 中按测试 sso.properties 启动 stubs/ 中的 SSO 替身
 * 
 */
public abstract class StandInTest {
	protected static SSOServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		Properties client = new Properties();
		try (InputStream in = StandInTest.class.getClassLoader().getResourceAsStream("sso.properties")) {
			client.load(in);
		}
		server = new SSOServer(client);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * 替身停止时运行 check，之后重新启动
	 */
	protected static void whileStopped(Runnable check) throws Exception {
		stopServer();
		try {
			check.run();
		} finally {
			startServer();
		}
	}

	/**
	 * 在替身登录，返回跳转地址的参数，以及 Set-Cookie 中的 SSO_TOKEN
	 */
	protected static Map<String, String> login(SSOClient client, String username, String password) throws Exception {
		URL url = new URL(client.loginURL("http://app.example/", null, null) + client.usernameParamName() + "="
				+ URLEncoder.encode(username, UTF_8) + "&" + client.passwordParamName() + "=" + password);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setInstanceFollowRedirects(false);
		Map<String, String> result = new HashMap<>();
		for (String pair : new URL(conn.getHeaderField("Location")).getQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			result.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
		}
		String cookie = conn.getHeaderField("Set-Cookie");
		if (cookie != null) {
			result.put(Constants.SSO_TOKEN_COOKIE, cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';')));
		}
		return result;
	}

	/**
	 * 带参数（名、值交替）的请求
	 */
	protected static HttpServletRequest request(String... params) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		for (int i = 0; i < params.length; i += 2) {
			when(request.getParameter(params[i])).thenReturn(params[i + 1]);
		}
		return request;
	}
}
