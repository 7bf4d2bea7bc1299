<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,com.calvilor.sso.client.filter.SsoUser,com.calvilor.sso.client.method.*"%>
<%
	SsoUser user = (SsoUser) session.getAttribute("ssoUser");
	String openid = SsoMethod.getOpenid(user.getUsername(), user.getPassword());
%>
<html>
<body>
	<p>当前用户：<%=user.getUsername()%> <a href="logout">退出</a></p>
	<p>openid：<%=openid%></p>
	<p>publicPost：<%=SsoMethod.publicPost("example", openid, Api.API_SELECTUSER_BYUSERNAME, "{\"username\":\"" + user.getUsername() + "\"}")%></p>
	<p>sso 更新的用户：</p>
	<ul>
		<% for (SsoUser u : new java.util.ArrayList<SsoUser>((List<SsoUser>) application.getAttribute("ssoUpdateUserlist"))) { %>
		<li><%=u.getState()%> <%=u.getUsername()%> <%=u.getName()%></li>
		<% } %>
	</ul>
</body>
</html>
