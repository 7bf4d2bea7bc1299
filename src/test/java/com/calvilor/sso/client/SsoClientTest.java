/*
 * Integration tests that run the SSO server from stubs/SsoServer.java in a child JVM and an
 * embedded Jetty context with SSOClientFilter, SsoLoginOut and a probe servlet, then drive both
 * over HTTP. start launches the server, waits for it and then starts Jetty, keeping both addresses
 * in the static fields sso and app that every test shares; stop shuts both down. Session cookies
 * carry over only between requests made on the same HttpClient, and get never follows redirects,
 * so each 302 and its Location can be asserted.
 */
package com.calvilor.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvilor.sso.client.filter.SSOClientFilter;
import com.calvilor.sso.client.filter.SsoLoginOut;
import com.calvilor.sso.client.filter.SsoUser;
import com.calvilor.sso.client.method.Api;
import com.calvilor.sso.client.method.SsoMethod;

/**
 * 过滤器、退出和 SsoMethod 在 Jetty 中对 stubs/SsoServer.java 替身服务的测试
 */
public class SsoClientTest {

	private static Process stub;
	private static Server jetty;
	private static ServletContextHandler context;
	private static String sso;// 替身服务地址
	private static String app;// 应用地址

	@BeforeClass
	public static void start() throws Exception {
		// The port is picked here rather than by the child, so sso is known before the init
		// parameters below are set.
		int port = freePort();
		sso = "http://localhost:" + port;
		// Runs the source file with this JVM's own java launcher and passes the port as its only
		// argument.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SsoServer.java", "" + port).inheritIO().start();
		// Tries to connect every 100 ms and fails the setup after 300 attempts, about 30 seconds.
		for (int i = 0; !listening(port); i++) {
			assertTrue("替身服务未启动", i < 300);
			Thread.sleep(100);
		}

		// 与 example/WEB-INF/web.xml 相同的配置
		jetty = new Server(0);
		// SESSIONS enables HttpSession, which holds ssoUser between requests.
		context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		FilterHolder filter = context.addFilter(SSOClientFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("SSOServerUrl", sso);
		filter.setInitParameter("excludedUrls", "/free.html,/public/*");
		ServletHolder logout = context.addServlet(SsoLoginOut.class, "/logout");
		logout.setInitParameter("SSOServerUrl", sso);
		logout.setInitParameter("SSOLoginOutUrl", "http://localhost/bye");
		// Mapped to /, it handles every path not mapped elsewhere, such as /page and /other, and
		// prints the session's ssoUser so tests can see what the filter stored.
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				SsoUser u = (SsoUser) req.getSession().getAttribute("ssoUser");
				resp.getWriter().print(u == null ? "无用户" : u.getUsername() + "/" + u.getPassword());
			}
		}), "/");
		jetty.setHandler(context);
		jetty.start();
		app = "http://localhost:" + ((NetworkConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		stub.destroy();
		jetty.stop();
	}

	@Test
	public void noSessionNoTicketRedirectsToLogin() throws Exception {
		// A fresh client has no session and the URL has no ticket, so the expected answer is the
		// login page with this URL as service.
		GetMethod m = get(new HttpClient(), app + "/page");
		assertEquals(302, m.getStatusCode());
		assertEquals(loginPage("/page"), m.getResponseHeader("Location").getValue());
	}

	@Test
	public void acceptedTicketKeepsUserRefusedTicketGoesToLogin() throws Exception {
		HttpClient client = new HttpClient();
		// login returns /page with a ticket appended, so this one request must both accept the
		// ticket and store the user; the Chinese name checks that UTF-8 survives the round trip.
		GetMethod m = get(client, login(app + "/page", "张三"));
		assertEquals(200, m.getStatusCode());
		assertEquals("张三/pw", m.getResponseBodyAsString());

		// bogus was never issued, so it must be refused; the expected Location names /other
		// without the ticket parameter.
		m = get(new HttpClient(), app + "/other?ticket=bogus");
		assertEquals(302, m.getStatusCode());
		assertEquals(loginPage("/other"), m.getResponseHeader("Location").getValue());
	}

	@Test
	public void sessionUserServedWithoutTicket() throws Exception {
		HttpClient client = new HttpClient();
		get(client, login(app + "/page", "zhangsan"));
		// The same client sends the session cookie from the ticket request, so no ticket is needed
		// here.
		GetMethod m = get(client, app + "/other");
		assertEquals(200, m.getStatusCode());
		assertEquals("zhangsan/pw", m.getResponseBodyAsString());
	}

	@Test
	public void excludedUrlsServedWithoutLogin() throws Exception {
		HttpClient client = new HttpClient();
		assertEquals(200, get(client, app + "/free.html").getStatusCode());
		assertEquals(200, get(client, app + "/public/a.html").getStatusCode());
		assertEquals(302, get(client, app + "/free.html.bak").getStatusCode());
		assertEquals(302, get(client, app + "/publicity.html").getStatusCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void ssomessageAddsUserWithState() throws Exception {
		// The list is read once and checked after each message, so the filter must keep appending
		// to this same list object; the newest entry is the last one.
		List<SsoUser> list = (List<SsoUser>) context.getServletContext().getAttribute("ssoUpdateUserlist");
		String[][] cases = { { "USER_ADD", "add" }, { "USER_UPDATE", "update" }, { "USER_DELETE", "delete" } };
		for (String[] c : cases) {
			get(new HttpClient(), app + "/page?ssomessage=" + URLEncoder.encode(message(c[0]), "UTF-8"));
			SsoUser u = list.get(list.size() - 1);
			assertEquals(c[1], u.getState());
			assertEquals("lisi", u.getUsername());
			assertEquals("李四", u.getName());
		}

		// 不是 sso 服务主机发来的消息不收，按普通请求转到登录页
		int size = list.size();
		HttpClient other = new HttpClient();
		other.getHostConfiguration().setLocalAddress(InetAddress.getByName("127.0.0.2"));
		GetMethod m = get(other, app + "/page?ssomessage=" + URLEncoder.encode(message("USER_ADD"), "UTF-8"));
		assertEquals(302, m.getStatusCode());
		assertEquals(size, list.size());
	}

	@Test
	public void logoutEndsSessionDeletesCookieAndRedirects() throws Exception {
		HttpClient client = new HttpClient();
		get(client, login(app + "/page", "zhangsan"));
		// Set by hand so the test can see the logout response expire it; the domain localhost
		// matches the app host.
		client.getState().addCookie(new Cookie("localhost", "sso", "1", "/", null, false));
		GetMethod m = get(client, app + "/logout");
		assertEquals(302, m.getStatusCode());
		assertEquals(sso + "/user/loginout?reurl=http://localhost/bye", m.getResponseHeader("Location").getValue());
		boolean deleted = false;
		for (Header h : m.getResponseHeaders("Set-Cookie")) {
			// Only a Set-Cookie for sso that carries Max-Age=0 counts; any other Set-Cookie header
			// is ignored.
			deleted |= h.getValue().startsWith("sso=") && h.getValue().contains("Max-Age=0");
		}
		assertTrue("sso cookie 未删除", deleted);
		// The session was ended, so the same client is sent to login again.
		assertEquals(302, get(client, app + "/page").getStatusCode());
	}

	@Test
	public void getOpenidFromServerOrFailureWhenDown() throws Exception {
		String openid = SsoMethod.getOpenid("张三", "pw");
		assertTrue(openid.matches("[0-9a-f]{32}"));
		// The openid must depend on the user name alone: another password gives the same value,
		// another name a different one.
		assertEquals(openid, SsoMethod.getOpenid("张三", "other"));
		assertNotEquals(openid, SsoMethod.getOpenid("李四", "pw"));

		// SSOURL is a shared static, so pointing it at a port with nothing listening makes the
		// call fail to connect; finally restores it for the other tests.
		SSOClientFilter.SSOURL = "http://localhost:" + freePort();
		try {
			assertEquals("通信失败：获取openid", SsoMethod.getOpenid("张三", "pw"));
		} finally {
			SSOClientFilter.SSOURL = sso;
		}
	}

	@Test
	public void publicPostSendsBase64Data() throws Exception {
		// The server echoes account, DYLX and the Base64-decoded DATA, so an equal DATA shows that
		// the payload survived encoding.
		JSONObject answer = JSON.parseObject(SsoMethod.publicPost("平台", "oid", Api.API_SELECTUSER_BYUSERNAME, "{\"username\":\"zhangsan\"}"));
		assertEquals("平台", answer.getString("account"));
		assertEquals(Api.API_SELECTUSER_BYUSERNAME, answer.getString("DYLX"));
		assertEquals("{\"username\":\"zhangsan\"}", answer.getString("DATA"));
	}

	/** 在替身服务登录，返回带 ticket 的回转地址 */
	private static String login(String service, String username) throws Exception {
		PostMethod m = new PostMethod(sso + "/index.jsp?service=" + URLEncoder.encode(service, "UTF-8"));
		// The form is encoded as UTF-8 so that a Chinese username reaches the server intact.
		m.getParams().setContentCharset("UTF-8");
		m.addParameter("username", username);
		m.addParameter("password", "pw");
		new HttpClient().executeMethod(m);
		// PostMethod does not follow the 302, so the Location, which is service plus the ticket
		// parameter, is returned as it stands.
		return m.getResponseHeader("Location").getValue();
	}

	private static String message(String code) {
		return "{\"status\":{\"code\":\"" + code + "\"},\"rows\":{\"username\":\"lisi\",\"name\":\"李四\",\"password\":\"pw\",\"sex\":\"男\"}}";
	}

	private static String loginPage(String path) throws Exception {
		return sso + "/index.jsp?service=" + URLEncoder.encode(app + path, "UTF-8");
	}

	/** 不跟随重定向的 GET */
	private static GetMethod get(HttpClient client, String url) throws Exception {
		GetMethod m = new GetMethod(url);
		m.setFollowRedirects(false);
		client.executeMethod(m);
		return m;
	}

	private static int freePort() throws IOException {
		// Port 0 makes the OS pick a free port; the socket is closed on return, so the port is
		// free but not reserved.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static boolean listening(int port) {
		// A successful connect means the server is accepting; any IOException, such as connection
		// refused, counts as not yet listening.
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
