<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>eform</title></head>
<body>
<h1>eform</h1>
<p>${param.message}</p>
</body></html>
