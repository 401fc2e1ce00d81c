<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>eform</title></head>
<body>
<p>请重新登录</p>
</body></html>
