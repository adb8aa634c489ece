/*
 * Shared string constants: SSO server paths that SSOClient appends to its root, HTTP parameter
 * names for login and authentication requests, the short parameter names the server sends back to
 * non-standard clients, and the token cookie name.
 */
package com.selnezo.sso.api;

/**
 * 常量
 * 
 */
public class Constants {
    // 缺省编码方式
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * SSO 服务 API 的相对路径
     */
    //登陆页
    public static final String LOGIN_PATH = "/";

    //查询Token - Standard
    public static final String QUERY_BY_COOKIE_PATH = "/queryByCookie";
    public static final String QUERY_BY_TOKEN_ID_PATH = "/queryByTokenId";

    public static final String LOGOUT_PATH = "/logout";
    public static final String UNLOCK_ACCOUNT_PATH = "/unlockAccount";

    /**
     * 常用 HTTP 请求参数名
     */
    //query 方法的 RedirectURL 参数
    public static final String ACCESS_URL_PARAM = "accessURL";
    /**
     * SSOClient.loginURL(accessURL, loginSuccessURL, loginFailURL) appends these in that order,
     * each only when its value is non-null.
     */
    public static final String LOGIN_SUCCESS_URL_PARAM = "loginSuccessURL";
    public static final String LOGIN_FAIL_URL_PARAM = "loginFailURL";

    //account 登录参数
    public static final String USERNAME_PARAM = "username";
    public static final String PASSWORD_PARAM = "password";
    public static final String REMEMBERME_PARAM = "rememberMe";

    //认证请求参数
    public static final String CLIENT_NAME_PARAM = "clientName";
    public static final String TOKEN_ID_PARAM = "tokenId";
    public static final String MD5HASH_PARAM = "md5Hash";

    /**
     * 返回参数 - SSOClientNonStandard
     */
    public static final String ERROR_STATE_PARAM_CLIENT = "eoss";
    /**
     * SSOClientCookie and SSOClientGet read eoss as an ErrorState code, uoss as the username and
     * toss as the RSA-encrypted token; ec is read only when the code is BAD_PASSWORD.
     */
    public static final String USERNAME_PARAM_CLIENT = "uoss";
    public static final String TOKEN_ID_PARAM_CLIENT = "ioss";
    public static final String TOKEN_PARAM_CLIENT = "toss";
    public static final String ERROR_COUNT_PARAM_CLIENT = "ec";

    /**
     * Cookie 名 - SSOClientCookie
     */
    public static final String SSO_TOKEN_COOKIE = "SSO_TOKEN";
}
