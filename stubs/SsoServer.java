/*
 * 单点登录服务的简单替身(stand-in)，不是真正的 sso 服务：只回答客户端调用的接口，任何非空的用户名和密码都能登录。
 * 启动: java stubs/SsoServer.java [端口]，默认 8090，只监听 localhost
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SsoServer {

	private static final Map<String, String> tickets = new ConcurrentHashMap<String, String>();// 未使用的票据 -> 用户名##T##密码

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", SsoServer::handle);
		server.start();
		System.out.println("sso 替身服务: http://localhost:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
		String path = ex.getRequestURI().getPath();
		if (path.equals("/index.jsp") && notEmpty(p.get("username")) && notEmpty(p.get("password"))) {
			// 登录成功：发一次性票据，带回 service
			String ticket = UUID.randomUUID().toString();
			tickets.put(ticket, p.get("username") + "##T##" + p.get("password"));
			String service = p.get("service");
			redirect(ex, service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
		} else if (path.equals("/index.jsp")) {
			send(ex, "text/html", "<form method=\"post\">用户名 <input name=\"username\"> 密码 <input name=\"password\" type=\"password\"> <button>登录</button></form>");
		} else if (path.equals("/ticket")) {
			String msg = tickets.remove(String.valueOf(p.get("ticket")));
			send(ex, "application/json", "{\"status\":{\"code\":\"" + (msg == null ? "error" : "ok") + "\",\"msg\":" + json(msg) + "}}");
		} else if (path.equals("/openid")) {
			send(ex, "text/plain", UUID.nameUUIDFromBytes(p.get("yhbs").getBytes("UTF-8")).toString().replace("-", ""));
		} else if (path.equals("/ssoapi")) {
			String data = p.get("DATA") == null ? null : new String(Base64.getDecoder().decode(p.get("DATA")), "UTF-8");
			send(ex, "application/json", "{\"account\":" + json(p.get("account")) + ",\"DYLX\":" + json(p.get("DYLX")) + ",\"DATA\":" + json(data) + "}");
		} else if (path.equals("/user/loginout")) {
			redirect(ex, p.get("reurl"));
		} else {
			ex.sendResponseHeaders(404, -1);
		}
		ex.close();
	}

	static Map<String, String> params(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	static String json(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void redirect(HttpExchange ex, String url) throws IOException {
		ex.getResponseHeaders().set("Location", url);
		ex.sendResponseHeaders(302, -1);
	}

	static void send(HttpExchange ex, String type, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
	}

}
