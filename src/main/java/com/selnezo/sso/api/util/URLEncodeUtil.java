package com.selnezo.sso.api.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.selnezo.sso.api.Constants;

/**
 * URL 编码工具
 * 
 */
public class URLEncodeUtil {
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, Constants.DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
