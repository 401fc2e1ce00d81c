<%@ page pageEncoding="UTF-8" contentType="text/html; charset=GBK" %>
<html><head><title>新建用户组</title></head><body>
<form method="post" action="action.jsp"><input type="hidden" name="actionType" value="11">
组名 <input name="groupName"> 说明 <input name="description"> <input type="submit" value="保存"></form>
</body></html>
