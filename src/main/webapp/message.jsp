<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>提示</title></head>
<body>
<p id="message"><%= request.getAttribute("message") == null ? "" : request.getAttribute("message") %></p>
<% if (request.getAttribute("back_url") != null) { %>
<p><a id="back" href="<%= String.valueOf(request.getAttribute("back_url")).replace("\"", "&quot;") %>">返回</a></p>
<% } %>
<% if (request.getAttribute("javascript") != null) { %>
<script language="JavaScript"><%= request.getAttribute("javascript") %></script>
<% } %>
</body></html>
