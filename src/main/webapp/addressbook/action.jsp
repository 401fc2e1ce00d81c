<%@ page pageEncoding="UTF-8" contentType="text/html; charset=GBK" import="net.pelraro.addressbook.action.AddressBookAction" %><%
// every address book form posts here (actionType and its fields); the result shows on ../message.jsp
AddressBookAction.doAction(request, response);
%>
