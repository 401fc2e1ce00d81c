<%@ page contentType="text/html; charset=UTF-8" import="net.pelraro.common.*,net.pelraro.content.opt.*,net.sylaria.common.ConnectionManager" %><%!
static String h(Object v) { return v == null ? "" : v.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
%><%
// a stored mail: uid (its user) and mid (its Guid); reading it marks it read
MailStoreDataBase store = MailStoreDataBase.getInstance();
store.setConnection(ConnectionManager.getInstance().getConnection());
NormalMessage m;
try { m = store.getMail(request); } finally { store.close(); }
if (m == null) { response.sendError(404); return; }
%><html><head><title><%= h(m.getSubject()) %></title></head><body>
<p id="from"><%= h(m.getSenderName()) %> &lt;<%= h(m.getSenderAddress()) %>&gt;</p>
<p id="to"><%= h(m.getReciepents()) %></p>
<p id="subject"><%= h(m.getSubject()) %></p>
<div id="content"><%= m.getContentType() == 2 ? m.getContent() : h(m.getContent()) %></div>
<% for (int i = 0; i < m.getAttachmentCount(); i++) { MailAttachment a = m.getAttachment(i); %>
<p><a href="attachment.jsp?uid=<%= h(request.getParameter("uid")) %>&mid=<%= h(a.getGuid()) %>"><%= h(a.getFileName()) %></a> <%= a.getFormatSize() %></p>
<% } %>
</body></html>
