/*
 * Plain mutable holder for one SSO user's account fields plus a change state; it has no logic, and
 * each field stays null until its setter is called.
 */
package com.calvilor.sso.client.filter;

/**
 * sso 用户信息
 */
public class SsoUser {

	private String username;// 用户名
	private String password;// 密码
	private String name;// 姓名
	private String sex;// 性别
	private String state;// 更新状态 add update delete

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

}
