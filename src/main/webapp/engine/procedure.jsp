<%@ page contentType="text/html; charset=UTF-8" %><%
request.setCharacterEncoding("UTF-8");
net.gartania.engine.TemplateEngine.getInstance().processTemplate(application, request, response);
%>
