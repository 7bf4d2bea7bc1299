/*
 * Guards each request whose path is not excluded behind single sign-on against the server at
 * SSOURL. init reads the server URL and a comma list of excluded paths, and puts a synchronized
 * list in the servlet context. doFilter then lets excluded paths through unchanged. It queues
 * user-change notices sent from the SSO host into that list. Otherwise it passes through when the
 * session holds "ssoUser", checks a "ticket" parameter by POSTing it to the server, or redirects
 * to the server's login page. SSOURL is static, so SsoHttp reads the value set here, and init must
 * run first.
 */
package com.calvilor.sso.client.filter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;

/**
 * sso单点登录请求过滤器
 */
public class SSOClientFilter implements Filter {
	/**
	 * Static, so every filter instance and SsoHttp see whatever value the most recent init call
	 * stored.
	 */
	public static String SSOURL;
	/**
	 * Captured in init so doFilter can fetch the shared update list from the context.
	 */
	ServletContext application = null;

	private String excludedUrls;// 排除拦截 字段
	/**
	 * Stays null when the excludedUrls parameter is absent or empty, and doFilter then skips the
	 * exclusion check.
	 */
	private String[] excludedUrlArray;

	public void destroy() {
	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// These no-cache headers are set before any branch, so redirects and passed-through pages
		// all carry them.
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setHeader("Content-type", "text/html;charset=UTF-8");
		response.setCharacterEncoding("utf-8");
		boolean isExcludedPage = false;
		// getServletPath leaves out the context path and query string, so patterns must be
		// app-relative, such as "/login.jsp".
		String requestUrl = request.getServletPath();

		if (this.excludedUrlArray != null) {
			for (String url : excludedUrlArray) {

				if (url.lastIndexOf("*") > 0) {
					String prefixUrl = url.substring(0, url.lastIndexOf("*"));

					if (requestUrl.startsWith(prefixUrl)) {// 如果请求 是需要排除拦截的，则直接请求 结束
						isExcludedPage = true;
						break;
					}
				}

				// Exact match, which is also tried for wildcard patterns whose prefix did not
				// match.
				if (requestUrl.equals(url)) {// 如果请求 是需要排除拦截的，则直接请求 结束
					isExcludedPage = true;
					break;
				}
			}
			if (isExcludedPage) {
				// Excluded requests skip session creation and all SSO checks.
				filterChain.doFilter(request, response);
				return;
			}
		}

		// getSession() creates a session when none exists, so every non-excluded request ends up
		// with one.
		HttpSession session = request.getSession();

		SsoUser ssoUser = (SsoUser) session.getAttribute("ssoUser");
		String ticket = request.getParameter("ticket");

		// getRequestURL omits the query string, so the original request's parameters are not
		// carried into the login redirect's service value.
		String url = URLEncoder.encode(request.getRequestURL()
				.toString(), "UTF-8");
		String username = "";
		String password = "";
		String returndate = "";

		isExistCookie(request);

		/**
		 * 接收到sso服务发送过来的 用户更新的信息，只收 sso 服务主机发来的
		 */
		String ssomessage = request.getParameter("ssomessage");

		// A notice is accepted only when the sender's IP is among the addresses the SSO host name
		// resolves to. The length check rejects empty and one-character values.
		if (ssomessage != null && ssomessage.length() > 1 && isSsoServer(request)) {

			// The notice is JSON: a nested "status" object whose "code" picks the branch, and a
			// "rows" object holding the user fields.
			String status = SSoUtil.jsonStringToObject(ssomessage).getString(
					"status");
			String code = SSoUtil.jsonStringToObject(status).getString("code");

			System.out.println("有更新用户的信息:" + code);

			// The list created in init, shared across all requests; its synchronized wrapper lets
			// concurrent requests add to it.
			List<SsoUser> ssoUpdateUserlist = (List<SsoUser>) application
					.getAttribute("ssoUpdateUserlist");

			// 用户更新
			if (code.equals(Message.USER_UPDATE)) {

				String rows = SSoUtil.jsonStringToObject(ssomessage).getString(
						"rows");
				username = SSoUtil.jsonStringToObject(rows).getString(
						"username");
				String name = SSoUtil.jsonStringToObject(rows).getString("name");
				password = SSoUtil.jsonStringToObject(rows).getString(
						"password");
				String sex = SSoUtil.jsonStringToObject(rows).getString("sex");

				SsoUser u = new SsoUser();
				u.setUsername(username);
				u.setPassword(password);
				u.setName(name);
				u.setSex(sex);
				// The state records which notice produced the entry; the delete and add branches
				// store "delete" and "add".
				u.setState("update");
				ssoUpdateUserlist.add(u);

				// 用户删除
			} else if (code.equals(Message.USER_DELETE)) {
				String rows = SSoUtil.jsonStringToObject(ssomessage).getString(
						"rows");
				username = SSoUtil.jsonStringToObject(rows).getString(
						"username");
				String name = SSoUtil.jsonStringToObject(rows).getString("name");
				password = SSoUtil.jsonStringToObject(rows).getString(
						"password");
				String sex = SSoUtil.jsonStringToObject(rows).getString("sex");

				SsoUser u = new SsoUser();
				u.setUsername(username);
				u.setPassword(password);
				u.setName(name);
				u.setSex(sex);
				u.setState("delete");
				ssoUpdateUserlist.add(u);

				// 用户 添加
			} else if (code.equals(Message.USER_ADD)) {
				String rows = SSoUtil.jsonStringToObject(ssomessage).getString(
						"rows");
				username = SSoUtil.jsonStringToObject(rows).getString(
						"username");
				String name = SSoUtil.jsonStringToObject(rows).getString("name");
				password = SSoUtil.jsonStringToObject(rows).getString(
						"password");
				String sex = SSoUtil.jsonStringToObject(rows).getString("sex");

				SsoUser u = new SsoUser();
				u.setUsername(username);
				u.setPassword(password);
				u.setName(name);
				u.setSex(sex);
				u.setState("add");
				ssoUpdateUserlist.add(u);
			}

			// Notice requests end here without invoking the chain or writing a body, and a code
			// matching none of the three queues nothing.
			return;
		}

		if (ssoUser == null) {

			// No session user and no ticket: the browser goes to the server's login page, with
			// this URL as service.
			if (ticket == null || "".equals(ticket)) {
				response.sendRedirect(SSOURL + "/index.jsp?service=" + url);

			} else {
				// The ticket is checked server side; a JSON reply whose status.code is "ok" means
				// it is valid.
				PostMethod postMethod = new PostMethod(SSOURL + "/ticket");
				postMethod.addParameter("ticket", ticket);
				HttpClient httpClient = new HttpClient();
				try {
					httpClient.executeMethod(postMethod);
					returndate = postMethod.getResponseBodyAsString();

					String status = SSoUtil.jsonStringToObject(returndate).getString(
							"status");
					status = SSoUtil.jsonStringToObject(status).getString(
							"code");

					if (status.equals("ok")) {
						ssoUser = new SsoUser();
						status = SSoUtil.jsonStringToObject(returndate)
								.getString("status");
						returndate = SSoUtil.jsonStringToObject(status)
								.getString("msg");
						// msg holds username and password joined by "##T##", so "bob##T##pw1"
						// gives username "bob" and password "pw1"; only these two fields are set.
						String[] arry = returndate.split("##T##");
						ssoUser.setUsername(arry[0]);
						ssoUser.setPassword(arry[1]);
						// Once stored, later requests take the pass-through branch without
						// contacting the server.
						session.setAttribute("ssoUser", ssoUser);
						filterChain.doFilter(request, response);
					} else {
						response.sendRedirect(SSOURL + "/index.jsp?service="
								+ url);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Any failure is caught here and rethrown as ServletException. That includes a
					// msg without the separator, which fails at arry[1], and exceptions thrown by
					// the filter chain inside the try.
					throw new ServletException(e);
				} finally {
					// Runs whether validation succeeded or threw, so the connection is always
					// freed.
					postMethod.releaseConnection();
				}

			}
		} else {

			filterChain.doFilter(request, response);

		}

	}

	public void init(FilterConfig filterConfig) throws ServletException {
		SSOURL = filterConfig.getInitParameter("SSOServerUrl");
		application = filterConfig.getServletContext();

		// Each init creates a new list and stores it under "ssoUpdateUserlist", replacing any list
		// an earlier init stored.
		List<SsoUser> ssoUpdateUserlist = Collections.synchronizedList(new ArrayList<SsoUser>());
		application.setAttribute("ssoUpdateUserlist", ssoUpdateUserlist);

		this.excludedUrls = filterConfig.getInitParameter("excludedUrls");// 读取不需拦截的请求配置
		if (StringUtils.isNotEmpty(excludedUrls)) {
			// The split does not trim, so "/a, /b" yields " /b", which never equals a servlet
			// path.
			this.excludedUrlArray = excludedUrls.split(",");// 将过滤请求默认的需不拦截的请求通过逗号进行分割
		}

	}

	/**
	 * 是否存在 sso_cookie
	 * 
	 * @param request
	 * @return
	 */
	public boolean isExistCookie(HttpServletRequest request) {
		// Looks for a cookie named "sso"; when the request sent no cookies, getCookies returns
		// null and the result is false.
		boolean flag = false;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				System.out.println("当前系统的cookie:" + cookie.getName());
				if ("sso".equals(cookie.getName())) {
					flag = true;
					break;
				}
			}

		}
		return flag;
	}

	/**
	 * 请求是否来自 sso 服务的主机
	 */
	public boolean isSsoServer(HttpServletRequest request) throws IOException {
		// The remote address is an IP literal, so it parses without a lookup. The SSO host name is
		// resolved on every call, and a failed resolution throws UnknownHostException out of
		// doFilter.
		InetAddress remote = InetAddress.getByName(request.getRemoteAddr());
		return Arrays.asList(InetAddress.getAllByName(new URL(SSOURL).getHost())).contains(remote);
	}
}
