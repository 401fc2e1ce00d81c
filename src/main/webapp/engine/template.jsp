<%@ page contentType="text/html; charset=UTF-8" %><%
request.setCharacterEncoding("UTF-8");
net.gartania.engine.TemplateEngine.getInstance().showTemplate(application, request, response);
%>
