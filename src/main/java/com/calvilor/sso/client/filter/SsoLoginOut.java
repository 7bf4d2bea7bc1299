/*
 * Logs the user out on GET or POST. It drops "ssoUser" and invalidates the session when a user was
 * stored, deletes the "sso" cookie through SSoUtil, then redirects to the server's logout endpoint
 * with SSOLoginOutUrl as reurl. Both URLs come from this servlet's own init parameters, not from
 * SSOClientFilter.
 */
package com.calvilor.sso.client.filter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SsoLoginOut extends HttpServlet {
	private static final long serialVersionUID = -7565119406333166415L;

	public String SSOLoginOutUrl; // 退出后的转向地址

	
	public String SSOURL;

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		resp.setHeader("Pragma", "No-cache");
		resp.setHeader("Cache-Control", "no-cache");
		resp.setDateHeader("Expires", 0);
		resp.setCharacterEncoding("gbk");
		handle(req, resp);
	}

	
	
	
	

	public void handle(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// getSession() creates a session when none exists; that new session is left alive because
		// no user is stored in it.
		HttpSession session = req.getSession();
		
		SsoUser ssoUser = (SsoUser) session.getAttribute("ssoUser");

		if (ssoUser != null) {
			session.removeAttribute("ssoUser");
			session.invalidate();
		}

		String passporturl = SSOURL + "/user/loginout?reurl=" + SSOLoginOutUrl;
		
		System.out.println();
		SSoUtil.delCookie(req, resp, "sso");
		resp.sendRedirect(passporturl);

		
	}

	public void init() throws ServletException {
		this.SSOLoginOutUrl =  this.getInitParameter("SSOLoginOutUrl");

		this.SSOURL = this.getInitParameter("SSOServerUrl");

	}

}
