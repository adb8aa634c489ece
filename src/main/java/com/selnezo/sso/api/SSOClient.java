/*
 * Base of the SSO clients. The constructor reads sso.properties once and builds the server root
 * and the login, redirect, logout and unlock URLs, each already carrying the client name.
 * Subclasses supply authType and query, which turn a servlet request into an SSOToken, while the
 * URL methods here only append URL-encoded parameters to those prefixes. unlockAccount sends a GET
 * with an MD5 check value and maps the JSON err code it gets back to an ErrorState, using the
 * shared ObjectMapper that subclasses also use.
 */
package com.selnezo.sso.api;

import com.selnezo.sso.api.util.URLEncodeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * SSO Client 基类
 * 
 */
public abstract class SSOClient {
	private static final Log LOG = LogFactory.getLog(SSOClient.class);
	/**
	 * Filled with the unlock prefix, which already ends in '&', then the encoded username and the
	 * encoded hash.
	 */
	private static final String URL_TEMPLATE_UNLOCK = "%susername=%s&md5Hash=%s";

	// client 信息
	protected String name;	

	protected ObjectMapper mapper = new ObjectMapper();
	
	// sso 信息
	protected String ssoRoot;
	protected boolean isSecure;

	// 登录登出地址
	protected String redirectURL;
	protected String loginURL;
	protected String loginURLRaw;
	protected String logoutURL;
	protected String unlockAccountURL;

	// MD5
	protected String md5Suffix;

	// 当前服务器的 Domain
	protected String domain;
	
	/**
	 * Set only when sso.isSecure is true; unlockAccount registers it on each HttpClient it
	 * creates.
	 */
	protected Scheme httpsScheme;
	// 是否使用 SSO
	protected boolean useSSO;
	
	/**
	 * Maximum token age in seconds, read from client.tokentimeout with a default of 60.
	 */
	protected int tokentimeout;

	/**
	 * SSOClient 构造函数
	 */
	protected SSOClient() throws ConfigurationException {
		// 读取配置
		Configuration ssoConfig = new PropertiesConfiguration("sso.properties");
		name = ssoConfig.getString("client.name");
		isSecure = ssoConfig.getBoolean("sso.isSecure");
		tokentimeout = ssoConfig.getInt("client.tokentimeout",60);
		
		if (isSecure) {
			ssoRoot = "https://";
			httpsScheme = initHTTPS();
		} else {
			ssoRoot = "http://";
		}

		ssoRoot = ssoRoot + ssoConfig.getString("sso.domain");
		if (ssoConfig.getInt("sso.port", 0) != 0) {
			ssoRoot = ssoRoot + ":" + ssoConfig.getInt("sso.port");
		}
		ssoRoot = ssoRoot + ssoConfig.getString("sso.rootPath", "");

		// 用于登录
		redirectURL = ssoRoot + Constants.QUERY_BY_COOKIE_PATH + "?"
				+ Constants.CLIENT_NAME_PARAM + "=" + name + "&"
				+ Constants.ACCESS_URL_PARAM + "=";
		// redirectURL ends with 'accessURL=', and loginURL and unlockAccountURL end with '&', so
		// callers append parameters directly; logoutURL has no trailing separator.
		loginURLRaw = ssoRoot + Constants.LOGIN_PATH;
		loginURL = loginURLRaw + "?" + Constants.CLIENT_NAME_PARAM + "="
				+ name + "&";
		logoutURL = ssoRoot + Constants.LOGOUT_PATH + "?"
				+ Constants.CLIENT_NAME_PARAM + "=" + name;
		unlockAccountURL = ssoRoot + Constants.UNLOCK_ACCOUNT_PATH + "?"
				+ Constants.CLIENT_NAME_PARAM + "=" + name + "&";

		// Load md5Suffix
		md5Suffix = ssoConfig.getString("md5Suffix");

		useSSO = ssoConfig.getBoolean("client.useSSO", true);

		domain = ssoConfig.getString("client.domain");
	}

	private Scheme initHTTPS() {
		SSLContext ctx = null;
		try {
			ctx = SSLContext.getInstance("TLS");
		} catch (NoSuchAlgorithmException e) {
			LOG.fatal("TLS: NoSuchAlgorithmException.", e);
		}

		// The null key-manager and random-source arguments also take the platform defaults.
		try {
			// 使用 JVM 默认信任库校验服务器证书
			ctx.init(null, null, null);
		} catch (KeyManagementException e) {
			LOG.fatal(e.getMessage(), e);
		}
		// Hostnames are checked with the browser-compatible verifier; 443 is the port used for
		// https URLs that name none.
		SSLSocketFactory ssf = new SSLSocketFactory(ctx,
				SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		return new Scheme("https", 443, ssf);
	}

	/**
	 * 返回验证的类型
	 * 
	 * @return 0 Standard 1 HeaderFile
	 */
	public abstract int authType();

	/**
	 * SSO 标准查询。
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return SSOToken 如果无账号信息返回 null
	 */
	public abstract SSOToken query(HttpServletRequest request);

	/**
	 * 解锁用户。
	 * 
	 * @param username
	 *            用户名
	 * @return 操作结果
	 */
	public ErrorState unlockAccount(String username) {
		// Each call creates a new client and shuts it down in finally, so no connection outlives
		// the request.
		HttpClient httpclient = new DefaultHttpClient();
		if(isSecure()){
			httpclient.getConnectionManager().getSchemeRegistry().register(httpsScheme);
		}
		HttpGet httpget = new HttpGet(getUrlUnlock(username));
		InputStream in;
		try {
			HttpEntity entity = httpclient.execute(httpget).getEntity();
			if (entity != null) {
				in = entity.getContent();
				Map<String, Integer> result = mapper.readValue(in,
						new TypeReference<Map<String, Integer>>() {
				});
				in.close();
				// The reply is a JSON object whose err field holds an ErrorState code; a code with
				// no match becomes STATE_UNKNOWN.
				return ErrorState.findErrorState(result.get("err"));
			} else {
				// A reply without a body is treated as a transport failure and ends as
				// SERVER_ERROR.
				throw new IOException();
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException subtype caught first, so protocol errors
			// end as STATE_UNKNOWN, while other I/O errors and JSON parse failures return
			// SERVER_ERROR.
			LOG.fatal(e.getMessage(), e);
		} catch (IOException e) {
			LOG.warn("SSO Server communication failed", e);
			return ErrorState.SERVER_ERROR;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return ErrorState.STATE_UNKNOWN;
	}

	/**
	 * 生成解锁地址。
	 * 
	 * @param username
	 *            用户名
	 * @return 解锁地址
	 */
	private String getUrlUnlock(String username) {
		// md5Hash is the hex MD5 of the client name, the raw username and md5Suffix joined
		// together; the username and the hash are both URL-encoded before they go in.
		return String.format(URL_TEMPLATE_UNLOCK, unlockAccountURL,
				URLEncodeUtil.encode(username),
				URLEncodeUtil.encode(DigestUtils.md5Hex(getName() + username
						+ md5Suffix)));
	}

	/**
	 * 返回 accessURL 参数。
	 * 
	 * @param request
	 *            当前请求
	 * @return accessURL 参数的值，如果不存在返回 null
	 */
	public String getAccessURL(HttpServletRequest request) {
		String url = request.getParameter(Constants.ACCESS_URL_PARAM);
		// An empty parameter is treated the same as a missing one.
		if (url != null && !url.isEmpty()) {
			return url;
		} else {
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public String getDomain() {
		return domain;
	}

	public boolean useSSO() {
		return useSSO;
	}

	/**
	 * 返回当前访问地址的重定向登录地址。 支持空的访问地址参数，将重定向至 SSO 登录页。
	 * 
	 * @param accessURL
	 *            当前访问地址
	 * @return 重定向登录地址
	 */
	public String redirectURL(String accessURL) {
		// A null accessURL gives the prefix with an empty accessURL value; if encoding fails, the
		// same bare prefix is returned.
		if (accessURL != null) {
			try {
				return redirectURL
						+ URLEncoder.encode(accessURL,
								Constants.DEFAULT_ENCODING);
			} catch (UnsupportedEncodingException e) {
				LOG.warn(Constants.DEFAULT_ENCODING + "is invalid encoding", e);
			}
		}
		return redirectURL;
	}

	/**
	 * 返回直接跳转登录的 url
	 * 
	 * @return 登录地址
	 */
	public String loginURL() {
		return loginURL;
	}

	public String loginURLRaw() {
		return loginURLRaw;
	}
	
	public String usernameParamName() {
		return Constants.USERNAME_PARAM;
	}
	
	public String passwordParamName() {
		return Constants.PASSWORD_PARAM;
	}
	
	/**
	 * 返回登录地址。 支持自动跳转和跳转失败回跳地址
	 * 
	 * @param accessURL
	 *            自动跳转地址
	 * @param loginSuccessURL
	 *            登录成功回跳地址
	 * @param loginFailURL
	 *            登录失败回跳地址
	 * 
	 * @return 登录地址
	 */
	public String loginURL(String accessURL, String loginSuccessURL,
			String loginFailURL) {
		// Each non-null value is appended as an encoded pair; with only accessURL set the result
		// is loginURL + 'accessURL=<encoded>&', and with all three null it is loginURL itself,
		// ending in '&'.
		StringBuilder query = new StringBuilder();
		try {
			if (accessURL != null) {
			query.append(Constants.ACCESS_URL_PARAM + "=");
			query.append(URLEncoder.encode(accessURL, Constants.DEFAULT_ENCODING ) + "&");
			}
			if (loginSuccessURL != null) {
			query.append(Constants.LOGIN_SUCCESS_URL_PARAM + "=");
			query.append(URLEncoder.encode(loginSuccessURL, Constants.DEFAULT_ENCODING) + "&");
			}
			if (loginFailURL != null) {
			query.append(Constants.LOGIN_FAIL_URL_PARAM + "=");
			query.append(URLEncoder.encode(loginFailURL, Constants.DEFAULT_ENCODING ));
			}
		} catch (UnsupportedEncodingException e) {
			LOG.warn(Constants.DEFAULT_ENCODING + "is invalid encoding", e);
		}

		return loginURL + query.toString();
	}

	/**
	 * 返回登出地址。
	 * 
	 * @return 登出地址
	 */
	public String logoutURL() {
		return logoutURL;
	}

	/**
	 * 返回完成登出后转入地址的登出地址。
	 * 
	 * @param accessURL
	 *            转入地址
	 * @return 登出地址
	 */
	public String logoutURL(String accessURL) {
		// The '&' is added here because logoutURL has no trailing separator.
		if (accessURL != null) {
			try {
				return logoutURL + "&" + Constants.ACCESS_URL_PARAM + "="
						+ URLEncoder.encode(accessURL, Constants.DEFAULT_ENCODING);
			} catch (UnsupportedEncodingException e) {
				LOG.warn(Constants.DEFAULT_ENCODING + "is invalid encoding", e);
			}
		}
		return logoutURL;
	}

	public int getTokentimeout() {
		return tokentimeout;
	}

	
}
