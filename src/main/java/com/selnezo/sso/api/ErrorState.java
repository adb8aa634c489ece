/*
 * Lists login and system outcomes, each with the integer code exchanged with the SSO server and a
 * user-facing message; findErrorState maps a received code back to its constant.
 */
package com.selnezo.sso.api;

/**
 * 错误状态
 * 
 */
public enum ErrorState {
	/**
	 * 系统状态
	 */
	SUCCESS(0, "登录成功"),
	// Account status
	ACCOUNT_NOT_FOUND(1, "该账号不存在"),
	BAD_PASSWORD(2, "密码错误"),
	ACCOUNT_EMPTY(3, "账号不能为空"),
	ACCOUNT_LOCKED(4, "该账号已被锁定"),
	ACCOUNT_EXPIRED(5, "该账号需要重新登录"),
	PASSWORD_EMPTY(6, "密码不能为空"),

	// System status
	CLIENT_NOT_FOUND(11, "该系统未在 SSO 注册"),
	TOKEN_INVALID(12, "Token 无效"),
	QUERY_ILLEGAL(13, "请求不合法"),
	SERVER_ERROR(21, "服务器不可用，请稍后再试"),
	LDAP_ERROR(25, "LDAP服务不可用"),

	// Unknown error
	STATE_UNKNOWN(30, "未知的错误状态");

	private int state;
	private String err;

	private ErrorState(int state, String err) {
		this.state = state;
		this.err = err;
	}

	public int intValue() {
		return state;
	}

	public boolean isSuccess() {
		return this == SUCCESS;
	}

	public String toErrorString() {
		return err;
	}

	/**
	 * Linear scan over values(); a code with no match, such as 7, yields STATE_UNKNOWN rather than
	 * null.
	 */
	public static ErrorState findErrorState(int err) {
		for (ErrorState e : values()) {
			if (e.intValue() == err) {
				return e;
			}
		}
		return STATE_UNKNOWN;
	}
}
