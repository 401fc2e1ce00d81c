<%@ page pageEncoding="UTF-8" contentType="text/html; charset=GBK" import="net.pelraro.addressbook.action.AddressBookAction,net.pelraro.addressbook.eo.Linkman,net.sylaria.common.PageObjectBean,net.sylaria.util.StringTools" %><%!
static String h(Object v) { return v == null ? "" : v.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
%><%
request.setCharacterEncoding("GBK");
PageObjectBean pob = AddressBookAction.searchLinkman(request, response);
if (pob == null) return;
Linkman[] list = (Linkman[]) pob.getListObject();
%><html><head><title>联系人</title></head><body>
<form method="post" action="serachlinkman.jsp">姓名 <input name="name" value="<%= h(request.getParameter("name")) %>"> <input type="submit" value="查询"></form>
<p id="total"><%= pob.getTotalRecordCount() %></p>
<form method="post" action="action.jsp"><input type="hidden" name="actionType" value="3">
<table>
<% for (int i = 0; list != null && i < list.length; i++) { %>
<tr><td><input type="checkbox" name="guid" value="<%= h(list[i].getGuid()) %>"></td>
<td><a href="showlinkman.jsp?guid=<%= h(list[i].getGuid()) %>&pageNumber=<%= pob.getCurrentPage() %>"><%= h(list[i].getName()) %></a></td>
<td><%= h(list[i].getEmail()) %></td><td><%= h(list[i].getMobile()) %></td></tr>
<% } %>
</table><input type="submit" value="删除"></form>
<% if (pob.getCurrentPage() * pob.getPageSize() < pob.getTotalRecordCount()) { %>
<a id="next" href="serachlinkman.jsp?pageNumber=<%= pob.getCurrentPage() + 1 %>&amp;name=<%= java.net.URLEncoder.encode(StringTools.ifNull(request.getParameter("name")), "UTF-8") %>">下一页</a>
<% } %>
</body></html>
