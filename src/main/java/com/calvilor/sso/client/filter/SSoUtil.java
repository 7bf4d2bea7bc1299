/*
 * Static helpers for the SSO client that share no state: parsing a JSON string into a fastjson
 * JSONObject, expiring a cookie on the response, and a commons-httpclient POST whose request
 * charset is fixed to UTF-8.
 */
package com.calvilor.sso.client.filter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.methods.PostMethod;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * sso 工具类
 */
public class SSoUtil {

	/**
	 * json字符串转为对象
	 * 
	 * @param json
	 *            json字符串
	 * @return 嵌套对象由 getString 以json字符串返回
	 */
	public static JSONObject jsonStringToObject(String json) {
		return JSON.parseObject(json);
	}

	/**
	 * 删除cookie
	 * 
	 * @param name
	 *            cookie名称
	 */
	public static void delCookie(HttpServletRequest request,
			HttpServletResponse response, String name) {
		Cookie cookie = new Cookie(name, null);
		// Max-Age 0 tells the browser to delete the cookie at once, but it only replaces a cookie
		// stored under path "/".
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	/**
	 * 参数以UTF-8编码发送的post请求
	 */
	public static class UTF8PostMethod extends PostMethod {

		public UTF8PostMethod(String url) {
			super(url);
		}

		/**
		 * PostMethod uses this charset when it form-encodes the added parameters, so non-ASCII
		 * values are sent as UTF-8.
		 */
		public String getRequestCharSet() {
			return "UTF-8";
		}
	}

}
