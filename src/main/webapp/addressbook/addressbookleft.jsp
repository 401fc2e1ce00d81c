<%@ page pageEncoding="UTF-8" contentType="text/html; charset=GBK" import="net.pelraro.addressbook.action.AddressBookAction" %><%
String groups = AddressBookAction.getGroupJsArray(request, response);
if (response.isCommitted()) return;
%><html><head><title>通讯簿</title>
<script language="JavaScript">
<%= groups %>
</script></head><body>
<p><a href="serachlinkman.jsp" target="main">联系人</a> <a href="newlinkman.jsp" target="main">新建联系人</a> <a href="newgroup.jsp" target="main">新建用户组</a></p>
<script language="JavaScript">
for (var i = 0; i < groups.length; i++)
  document.write('<p><a href="showusergroup.jsp?guid=' + groups[i][0] + '" target="main">' + groups[i][1].replace(/</g, '&lt;') + '</a></p>');
</script>
</body></html>
