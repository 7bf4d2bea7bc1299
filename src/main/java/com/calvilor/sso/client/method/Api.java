/*
 * String codes for user and subsystem operations, each labeled by its trailing comment. The first
 * seven concern users and the last six subsystems.
 */
package com.calvilor.sso.client.method;

public class Api {

	/**
	 * Each value is identical to its field name.
	 */
	public static String API_CHECKUSERNAME = "API_CHECKUSERNAME";// 检查用户是否存在
	public static String API_ADDUSER = "API_ADDUSER";// 添加用户
	public static String API_USERLIST_PAGE = "API_USERLIST_PAGE";// 用户分页列表
	public static String API_DELUSER = "API_DELUSER";// 删除用户
	public static String API_SELECTUSER_BYUSERNAME = "API_SELECTUSER_BYUSERNAME";// 查询用户信息
	public static String API_UPDATEUSERPASSWORD = "API_UPDATEUSERPASSWORD";// 修改密码
	public static String API_UPDATEUSER = "API_UPDATEUSER";// 修改其他属性

	public static String API_SYS_ADD = "API_SYS_ADD";// 子系统添加
	public static String API_SYS_DELETE = "API_SYS_DELETE";// 子系统删除
	public static String API_SYS_UPDATE = "API_SYS_UPDATE";// 子系统更新
	public static String API_SYS_LIST = "API_SYS_LIST";// 子系统分页列表
	public static String API_SYS_BYBM = "API_SYS_BYBM";// 按编码查询子系统信息
	public static String API_SYS_BYUSERNAME = "API_SYS_BYUSERNAME";// 按子系统名称查询子系统信息

}
