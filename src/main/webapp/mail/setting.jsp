<%@ page contentType="text/html; charset=UTF-8" import="net.pelraro.content.*" %><%!
static String h(Object v) { return v == null ? "" : v.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
%><%
request.setCharacterEncoding("UTF-8");
MailAction action = new MailAction();
String op = request.getParameter("op");
Integer status = null;
if ("save".equals(op)) status = action.saveMailParameter(request);
else if ("delete".equals(op)) status = action.deleteMailParameter(request);
else if ("global".equals(op)) status = action.saveGlobalMailParameter(request, application);
MailParameter one = request.getParameter("id") != null && op == null ? action.getMailParameter(request) : null;
MailParameter global = action.getGlobalMailParameter(request);
MailParameter[] mine = action.getMailParameters(request);
%><html><head><title>邮件设置</title></head><body>
<% if (status != null) { %><p id="status"><%= status %></p><% } %>
<table id="settings">
<% for (int i = 0; mine != null && i < mine.length; i++) { %>
<tr><td><%= mine[i].getId() %></td><td><%= h(mine[i].getMailAddress()) %></td><td><%= h(mine[i].getRecieveHost()) %></td>
<td><a href="setting.jsp?id=<%= mine[i].getId() %>">查看</a> <a href="setting.jsp?op=delete&id=<%= mine[i].getId() %>">删除</a></td></tr>
<% } %>
</table>
<% if (one != null) { %><p id="one"><%= one.getId() %> <%= h(one.getUserId()) %> <%= h(one.getMailAddress()) %> <%= h(one.getSmtpHost()) %></p><% } %>
<% if (global != null) { %><p id="global"><%= h(global.getMailAddress()) %> <%= h(global.getSmtpHost()) %></p><% } %>
<form method="post" action="setting.jsp"><input type="hidden" name="op" value="save">
id <input name="id"> 地址 <input name="mailAddress"> POP3 <input name="recieveHost"> 用户 <input name="username">
密码 <input name="password" type="password"> SMTP <input name="smtpHost"> <input type="submit" value="保存"></form>
</body></html>
