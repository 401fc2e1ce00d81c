<%@ page pageEncoding="UTF-8" contentType="text/html; charset=GBK" %>
<html><head><title>新建联系人</title></head><body>
<form method="post" action="action.jsp"><input type="hidden" name="actionType" value="1">
姓名 <input name="name"> 联系方式 <input name="contact"> 邮件 <input name="email">
办公电话 <input name="officePhone"> 手机 <input name="mobile"> <input type="submit" value="保存"></form>
</body></html>
