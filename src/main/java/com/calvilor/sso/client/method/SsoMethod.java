package com.calvilor.sso.client.method;

import java.nio.charset.StandardCharsets;

public class SsoMethod {

	/**
	 * 获取openid
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @return 返回 用户Openid
	 */
	public static String getOpenid(String username, String password) {
		return SsoHttp.getOpenid(username, password);
	}

	/**
	 * 多系参数 统一接口
	 * 
	 * @param account
	 *            平台标识
	 * @param openid
	 *            用户标识
	 * @param DYLX
	 *            调用类型
	 * @param DATA
	 *            业务内容 当业务内容为数据的时候需要进行base64编码
	 * @return 返回业务信息
	 */
	public static String publicPost(String account, String openid, String DYLX,
			String DATA) {
		if (DATA != null && DATA.length() > 0) {
			DATA = Base64.encode(DATA.getBytes(StandardCharsets.UTF_8));
		}
		return SsoHttp.sendPost(account, openid, DYLX, DATA);
	}

}
