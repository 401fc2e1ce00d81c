<%@ page import="net.pelraro.content.opt.*,net.pelraro.MailEnvironment,net.sylaria.common.ConnectionManager" %><%
// an attachment: uid (its user) and mid (its Guid), from the database or the attachment path of smartmail.conf
MailStoreDataBase store = MailStoreDataBase.getInstance();
store.setConnection(ConnectionManager.getInstance().getConnection());
store.setAttachmentSavePath(MailEnvironment.USER_ATTACHMENT_PATH);
try { store.showAttachment(request, response); } finally { store.close(); }
%>