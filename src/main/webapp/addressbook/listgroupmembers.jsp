<%@ page pageEncoding="UTF-8" contentType="text/html; charset=GBK" import="net.pelraro.addressbook.action.AddressBookAction,net.pelraro.addressbook.eo.Linkman,net.sylaria.common.PageObjectBean" %><%!
static String h(Object v) { return v == null ? "" : v.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
%><%
PageObjectBean pob = AddressBookAction.getGroupLinkman(request, response);
if (pob == null) return;
Linkman[] list = (Linkman[]) pob.getListObject();
String id = h(request.getParameter("id"));
%><html><head><title>用户组成员</title></head><body>
<p id="total"><%= pob.getTotalRecordCount() %></p>
<form method="post" action="action.jsp"><input type="hidden" name="actionType" value="15"><input type="hidden" name="id" value="<%= id %>">
<table>
<% for (int i = 0; list != null && i < list.length; i++) { %>
<tr><td><input type="checkbox" name="guid" value="<%= h(list[i].getGuid()) %>"></td><td><%= h(list[i].getName()) %></td></tr>
<% } %>
</table><input type="submit" value="移除"></form>
<% if (pob.getCurrentPage() * pob.getPageSize() < pob.getTotalRecordCount()) { %>
<a id="next" href="listgroupmembers.jsp?id=<%= id %>&pageNumber=<%= pob.getCurrentPage() + 1 %>">下一页</a>
<% } %>
<form method="post" action="action.jsp"><input type="hidden" name="actionType" value="14"><input type="hidden" name="id" value="<%= id %>">
联系人(逗号分隔) <input name="guids"> <input type="submit" value="加入"></form>
</body></html>
