package com.calvilor.sso.client.filter;

/**
 * sso 更新信息
 */
public class Message {

	/**
	 * 用户更新
	 */

	public static String USER_UPDATE = "USER_UPDATE";
	/**
	 * 用户添加
	 */

	public static String USER_ADD = "USER_ADD";

	/**
	 * 用户删除
	 */

	public static String USER_DELETE = "USER_DELETE";

}
