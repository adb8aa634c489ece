package com.selnezo.sso.example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.selnezo.sso.api.ErrorState;
import com.selnezo.sso.api.SSOClient;
import com.selnezo.sso.api.SSOClientCookie;
import com.selnezo.sso.api.SSOClientGet;
import com.selnezo.sso.api.SSOClientStandard;
import com.selnezo.sso.api.SSOToken;

/**
 * 示例 Web 应用：以 standard、get 或 cookie 方式使用 SSO 客户端
 * 
 */
public class ExampleApp extends HttpServlet {
	private static final int PORT = 8080;

	private final SSOClient client;

	public ExampleApp(SSOClient client) {
		this.client = client;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = response.getWriter();
		// 解锁账号
		if ("/unlock".equals(request.getRequestURI())) {
			ErrorState state = client.unlockAccount(request.getParameter("username"));
			out.println(state + " " + state.toErrorString());
			return;
		}
		SSOToken token = client.query(request);
		String page = request.getRequestURL().toString();
		if (token == null) {
			// 无账号信息，转到 SSO
			response.sendRedirect(client.redirectURL(page));
			return;
		}
		out.println("account: " + token.account());
		out.println("hasLogon: " + token.hasLogon());
		out.println("isStaff: " + token.isStaff());
		out.println("errorState: " + token.errorState() + " " + token.errorState().toErrorString());
		out.println("errorCount: " + token.errorCount());
		out.println("logout: " + client.logoutURL(page));
	}

	public static void main(String[] args) throws Exception {
		SSOClient client;
		switch (args.length > 0 ? args[0] : "standard") {
		case "standard":
			client = new SSOClientStandard();
			break;
		case "get":
			client = new SSOClientGet();
			break;
		case "cookie":
			client = new SSOClientCookie();
			break;
		default:
			throw new IllegalArgumentException("standard, get or cookie");
		}
		Server server = new Server(PORT);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ExampleApp(client)), "/*");
		server.setHandler(context);
		server.start();
		System.out.println("Example (" + client.getClass().getSimpleName() + "): http://localhost:" + PORT + "/");
		server.join();
	}
}
