<%@ page pageEncoding="UTF-8" contentType="text/html; charset=GBK" import="net.pelraro.addressbook.action.AddressBookAction,net.pelraro.addressbook.eo.UserGroup" %><%!
static String h(Object v) { return v == null ? "" : v.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
%><%
UserGroup g = AddressBookAction.getUserGroup(request, response);
if (g == null || response.isCommitted()) return;
%><html><head><title>用户组</title></head><body>
<form method="post" action="action.jsp"><input type="hidden" name="actionType" value="12">
<input type="hidden" name="guid" value="<%= h(g.getGuid()) %>">
组名 <input name="groupName" value="<%= h(g.getGroupName()) %>"> 说明 <input name="description" value="<%= h(g.getDescription()) %>">
<input type="submit" value="保存"></form>
<form method="post" action="action.jsp"><input type="hidden" name="actionType" value="13">
<input type="hidden" name="guid" value="<%= h(g.getGuid()) %>"><input type="submit" value="删除"></form>
<a href="listgroupmembers.jsp?id=<%= h(g.getGuid()) %>">成员</a>
</body></html>
