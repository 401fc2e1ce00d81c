<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>角色</title></head>
<body>
<h1>角色</h1>
<p>method: ${param.method}</p>
<p><a href="${pageContext.request.contextPath}/authority/rolelist">rolelist</a></p>
</body></html>
