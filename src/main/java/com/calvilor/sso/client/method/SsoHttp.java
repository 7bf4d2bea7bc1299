/*
 * Two static helpers that POST form fields to paths under SSOClientFilter.SSOURL through
 * SSoUtil.UTF8PostMethod and return the response body. They read SSOURL, so the filter's init must
 * have run first.
 */
package com.calvilor.sso.client.method;

import com.calvilor.sso.client.filter.SSOClientFilter;
import com.calvilor.sso.client.filter.SSoUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class SsoHttp {

	/**
	 * 多系对外统一接口
	 * 
	 * @param account
	 *            平台标识
	 * @param openid
	 *            用户标识
	 * @param DYLX
	 *            调用类型
	 * @param DATA
	 *            业务内容
	 * @return 返回业务信息
	 */
	public static String sendPost(String account, String openid, String DYLX,
			String DATA) {
		String returndate = "";
		// Sends the four fields to the server's /ssoapi endpoint as a form body.
		PostMethod postMethod = new SSoUtil.UTF8PostMethod(SSOClientFilter.SSOURL + "/ssoapi");

		NameValuePair n_account = new NameValuePair("account", account);
		NameValuePair n_openid = new NameValuePair("openid", openid);
		NameValuePair n_DYLX = new NameValuePair("DYLX", DYLX);
		NameValuePair n_DATA = new NameValuePair("DATA", DATA);

		NameValuePair[] data = { n_account, n_openid, n_DYLX, n_DATA };
		postMethod.setRequestBody(data);

		HttpClient httpClient = new HttpClient();

		try {
			httpClient.executeMethod(postMethod);
			returndate = postMethod.getResponseBodyAsString();
		} catch (Exception e) {
			System.out.println("通信失败：" + DYLX);
			e.printStackTrace();
			// Failures do not throw. The caller gets text starting with "通信失败：" followed by DYLX,
			// so it must inspect the returned string to tell an error from a reply.
			returndate = "通信失败：" + DYLX;
		} finally {
			postMethod.releaseConnection();
		}
		return returndate;
	}

	public static String getOpenid(String yhbs, String yhmm) {
		String returndate = "";
		// The credentials go to /openid as form fields yhbs and yhmm, and the raw response body is
		// returned.
		PostMethod postMethod = new SSoUtil.UTF8PostMethod(SSOClientFilter.SSOURL + "/openid");
		NameValuePair[] data = { new NameValuePair("yhbs", yhbs),
				new NameValuePair("yhmm", yhmm) };
		postMethod.setRequestBody(data);

		HttpClient httpClient = new HttpClient();

		try {
			httpClient.executeMethod(postMethod);
			returndate = postMethod.getResponseBodyAsString();
		} catch (Exception e) {
			System.out.println("通信失败：获取openid");
			e.printStackTrace();
			returndate = "通信失败：获取openid";
		} finally {
			postMethod.releaseConnection();
		}
		return returndate;
	}

}
