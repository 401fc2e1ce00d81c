<%@ page pageEncoding="UTF-8" contentType="text/html; charset=GBK" import="net.pelraro.addressbook.action.AddressBookAction,net.pelraro.addressbook.eo.Linkman" %><%!
static String h(Object v) { return v == null ? "" : v.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
%><%
Linkman l = AddressBookAction.showLinkman(request, response);
if (l == null) return;
%><html><head><title>联系人</title></head><body>
<form method="post" action="action.jsp"><input type="hidden" name="actionType" value="2">
<input type="hidden" name="guid" value="<%= h(l.getGuid()) %>"><input type="hidden" name="pageNumber" value="<%= h(request.getParameter("pageNumber")) %>">
姓名 <input name="name" value="<%= h(l.getName()) %>"> 联系方式 <input name="contact" value="<%= h(l.getContact()) %>">
邮件 <input name="email" value="<%= h(l.getEmail()) %>"> 办公电话 <input name="officePhone" value="<%= h(l.getOfficePhone()) %>">
手机 <input name="mobile" value="<%= h(l.getMobile()) %>"> <input type="submit" value="保存"></form>
</body></html>
