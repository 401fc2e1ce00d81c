/*
 * Stores and reads mail messages and their attachments in the MySQL tables UserMailStore and
 * UserMailAttachment through the inherited connection conn. saveMail writes one message row and
 * then one row per attachment in a single transaction. Attachment bytes go either into the Content
 * column or into a file at attachmentSavePath/senderId/attachmentGuid, which is marked by SaveType
 * 1. getMail loads one message and its attachment metadata for a sender, then calls markRead when
 * M_Type has its low bit set. showAttachment streams one attachment's bytes from whichever store
 * its SaveType names, and searchMail pages through a sender's messages, newest first.
 */
package net.pelraro.content.opt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.pelraro.common.MailAttachment;
import net.pelraro.common.NormalMessage;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 邮件收发内容存取,mysql 数据库表示 邮件的收件,保存
 */
public class MailStoreMysql extends MailStoreDataBase {

    /**
     * 获取邮件
     * @param request HttpServletRequest
     * @return 获得邮件,
     * @throws Exception 可能出现的异常
     */
    @Override
    public NormalMessage getMail(HttpServletRequest request) throws
            Exception {
        String userId = request.getParameter("uid");
        // The mid parameter is matched against the Guid column, not the MessageId column.
        String messageId = request.getParameter("mid");
        return getMail(userId, messageId);
    }

    /**
     * 根据邮件id和所属发件人获取邮件
     * @param userId 邮箱所属用户
     * @param guid 邮件的guid
     * @return 需要的邮件
     * @throws Exception 可能出现的异常
     */
    @Override
    public NormalMessage getMail(String userId, String guid) throws
            Exception {
        // Both queries filter on SenderId as well as the guid, so a guid only resolves inside the
        // given user's store.
        String sql =
                "select * from UserMailStore where SenderId=? and Guid=?";
        String sqlAttachment =
                "select * from UserMailAttachment where SenderId=? and MGuid=?";
        PreparedStatement ps = null;
        ResultSet rs = null, attachmentRs = null;
        NormalMessage nm = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, userId);
            ps.setString(2, guid);
            rs = ps.executeQuery();
            // When no row matches, nm stays null, so no attachment query runs, markRead is skipped
            // and null is returned.
            if (rs.next()) {
                nm = new NormalMessage();
                nm.setGuid(guid);
                nm.setSenderId(userId);
                nm.setMessageId(rs.getString("MessageId"));
                nm.setType(rs.getInt("M_Type"));
                nm.setSenderName(StringTools.ifNull(rs.getString("SenderName")));
                nm.setSenderAddress(StringTools.ifNull(rs.getString(
                        "SenderAddress")));
                nm.setSendTime(StringTools.dateToString(rs, "SendTime"));
                nm.setSubject(StringTools.ifNull(rs.getString("Subject")));
                nm.setContent(StringTools.ifNull(rs.getString("Content")),
                              rs.getInt("ContentType"));
                nm.setReciepent(StringTools.ifNull(rs.getString("Reciepents")));
                nm.setRecieveAddress(StringTools.ifNull(rs.getString(
                        "RecieveAddress")));
                nm.setCc(StringTools.ifNull(rs.getString("Ccs")));
                // The first statement is closed before ps is reused, so the finally block only has
                // to close the attachment statement.
                ConnectionManager.close(ps);
                ps = conn.prepareStatement(sqlAttachment);
                ps.setString(1, userId);
                ps.setString(2, guid);
                attachmentRs = ps.executeQuery();
                // Only attachment metadata is read here, never the Content bytes. Each
                // attachment's message id is set to the mail guid, matching the MGuid column.
                while (attachmentRs.next()) {
                    MailAttachment attachment = new MailAttachment();
                    attachment.setGuid(attachmentRs.getString("Guid"));
                    attachment.setSenderId(userId);
                    attachment.setMessageId(guid);
                    attachment.setFileName(StringTools.ifNull(attachmentRs.
                            getString(
                                    "FileName")));
                    attachment.setContentType(StringTools.ifNull(
                            attachmentRs.getString("ContentType")));
                    attachment.setSize(attachmentRs.getInt("FSize"));
                    nm.addAttachment(attachment);
                }
            }
        } catch (Exception ex) {
            // Failures are rethrown unchanged after the finally block has closed all three
            // resources.
            throw ex;
        } finally {
            ConnectionManager.close(attachmentRs);
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }

        if (nm != null) {
            // Tests only the low bit of M_Type: type 3 gives 3 & 1 = 1 and is marked read, while
            // type 2 gives 0 and is left alone. This runs after the result sets are closed.
            if ((nm.getType() & 1) == 1) {
                markRead(guid);
            }
        }
        return nm;
    }

    /**
     * 显示邮件的附件 , 通过 请求和响应获取邮箱的所属用户和邮件id
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    @Override
    public void showAttachment(HttpServletRequest request,
                               HttpServletResponse response) {

        String userId = request.getParameter("uid");
        // Here mid is handed on as the attachment's own Guid, because the query below matches
        // UserMailAttachment.Guid.
        String messageId = request.getParameter("mid");
        showAttachment(response, userId, messageId);

    }

    /**
     * 显示邮件附件
     * @param response HttpServletResponse
     * @param userId 邮箱的所属用户id
     * @param guid 邮件id
     */
    @Override
    public void showAttachment(HttpServletResponse response, String userId,
                               String guid) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = null;
        try {
            checkKeyword(userId);
            checkKeyword(guid);
            sql = "select Guid,ContentType, FileName, Content,SaveType from UserMailAttachment " +
                  "where Guid=? and SenderId=?";
            // One 100000-byte buffer serves both copy loops, so each read moves at most 100000
            // bytes.
            byte[] buffer = new byte[100000];
            int readLength = 0;
            ps = conn.prepareStatement(sql);
            ps.setString(1, guid);
            ps.setString(2, userId);
            rs = ps.executeQuery();
            if (rs.next()) {
                String contentType = rs.getString("ContentType");
                String fileName = rs.getString("FileName");
                int saveType = rs.getInt("SaveType");
                // The type and Content-Disposition headers are set only when ContentType is
                // non-blank; otherwise the bytes are still streamed without them. A blank file
                // name becomes temp1.
                if (!StringTools.isBlankStr(contentType)) {
                    if (fileName == null || fileName.trim().length() == 0) {
                        fileName = "temp1";
                    }
                    fileName = StringTools.u2a(fileName);
                    response.setContentType(contentType);
                    response.addHeader("Content-Disposition",
                                       "attachment; filename=\"" +
                                       fileName + "\";");
                }
                // The stream is fetched before the branch so that both storage paths, and the
                // early return, can flush and close it.
                ServletOutputStream stream = response.getOutputStream();
                if (saveType == 0) { //保存位数据库
                    Blob blob = rs.getBlob("Content");
                    if (blob != null) {
                        InputStream in = blob.getBinaryStream();
                        // readLength starts at 0 so the loop is entered; it ends when read returns
                        // -1. A 250000-byte blob is written in chunks such as 100000, 100000 and
                        // 50000.
                        while (readLength != -1) {
                            if ( (readLength = in.read(buffer)) != -1) {
                                stream.write(buffer, 0, readLength);
                            }
                        }
                        in.close();
                    }
                } else { //保存为文件
                    // Any nonzero SaveType is read from disk at attachmentSavePath plus separator,
                    // userId, separator and guid, the same layout saveMail writes. With no save
                    // path, the response is closed with no body.
                    String path = attachmentSavePath;
                    if (path == null) {
                        stream.flush();
                        stream.close();
                        return;
                    }
                    if (!path.endsWith(File.separator)) {
                        path += File.separator;
                    }
                    path += userId + File.separator;
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(path + guid);
                        while (readLength != -1) {
                            if ( (readLength = in.read(buffer)) != -1) {
                                stream.write(buffer, 0, readLength);
                            }
                        }
                    } catch (Exception ioEx) {
                        ioEx.printStackTrace();
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
                stream.flush();
                stream.close();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
    }

    /**
     * 保存邮件到数据库;
     * 邮件拆开,一个主表保存邮件除附件以外的数据,
     * 附件内容 按 其 保存的方式进行各自保存
     * @param mailObject Object
     * @throws Exception 可能出现的异常
     */
    @Override
    public void saveMail(Object mailObject)
                throws Exception {
        PreparedStatement ps = null;
        // mailObject must be a NormalMessage, or a ClassCastException is thrown before any
        // database work.
        NormalMessage nm = (NormalMessage) mailObject;
        //包含附件的话,为mGuid 不为附件的 guid;
        String sql =
                "insert into UserMailStore(Guid,SenderId,MessageId,M_Type,SenderName,SenderAddress,SendTime,Subject,ContentType," +
                "RecieveAddress,Content,Reciepents,Ccs,isHaveAttachment) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        String sqlAtta = null;
        // A fresh mGuid is used for every save. It becomes the message row's Guid and each
        // attachment row's MGuid; the message object's own guid is not used.
        String mGuid = new GUID().toString();
        String fGuid = null;
        String path = null;
        // Picks the attachment insert. File mode binds six values and writes SaveType as the
        // literal 1; database mode binds Content as a seventh value and leaves SaveType to the
        // table.
        if (attachmentSavePath != null) {
            path = attachmentSavePath;
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
            path += nm.getSenderId() + File.separator;
            sqlAtta =
                    "insert into UserMailAttachment(Guid,SenderId,MGuid,FileName,ContentType,FSize,SaveType) values(?,?,?,?,?,?,1)";
        } else {
            sqlAtta =
                    "insert into UserMailAttachment(Guid,SenderId,MGuid,FileName,ContentType,FSize,Content) values(?,?,?,?,?,?,?)";
        }
        try {
            int i = 1;
            String messageId = nm.getMessageId();
            // A blank MessageId is replaced by a new GUID, so the column always gets a value.
            if (StringTools.isBlankStr(messageId)) {
                messageId = new GUID().toString();
            }
            // Autocommit is turned off so the message row and all its attachment rows commit or
            // roll back together; the finally block turns it back on whatever happens.
            ConnectionManager.setAutoCommit(conn, false);
            ps = conn.prepareStatement(sql);
            ps.setString(i++, mGuid);
            ps.setString(i++, nm.getSenderId());
            ps.setString(i++, messageId);
            ps.setInt(i++, nm.getType());
            ps.setString(i++, nm.getSenderName());
            ps.setString(i++, nm.getSenderAddress());
            // A send time that StringTools.isDate rejects is replaced by the current time.
            if (!StringTools.isDate(nm.getSendTime())) {
                ps.setTimestamp(i++, StringTools.getCurrentSqlTime());
            } else {
                ps.setTimestamp(i++,
                                StringTools.stringToTimestamp(nm.getSendTime()));
            }
            ps.setString(i++, nm.getSubject());
            ps.setInt(i++, nm.getContentType());
            ps.setString(i++, nm.getRecieveAddress());
            // The body is stored as GBK-encoded bytes, so getContent must not return null here.
            ps.setBytes(i++, nm.getContent().getBytes("GBK"));
            ps.setString(i++, nm.getReciepents());
            ps.setString(i++, nm.getCcs());
            // Stores a 0/1 flag rather than the count: three attachments store 1.
            ps.setInt(i++, nm.getAttachmentCount() == 0 ? 0 : 1);
            ps.execute();
            if (nm.getAttachmentCount() > 0) {
                ConnectionManager.close(ps);
                ps = conn.prepareStatement(sqlAtta);
                for (int x = 0; x < nm.getAttachmentCount(); x++) {
                    fGuid = null;
                    MailAttachment ma = nm.getAttachment(x);
                    // An attachment that already has a Guid keeps it; one without a Guid gets a
                    // new GUID.
                    fGuid = ma.getGuid();
                    if (fGuid == null) {
                        fGuid = new GUID().toString();
                    }
                    // The placeholder counter restarts at 1 for each attachment, because the
                    // prepared statement is reused.
                    i = 1;
                    ps.setString(i++, fGuid);
                    ps.setString(i++, nm.getSenderId());
                    ps.setString(i++, mGuid);
                    ps.setString(i++, ma.getFileName());
                    ps.setString(i++, ma.getContentType());
                    ps.setInt(i++, ma.getSize());
                    // In database mode i is 7 at this point, the Content placeholder. In file mode
                    // a file is written only for attachments that had no Guid; those that came
                    // with one get a row here but no file.
                    if (attachmentSavePath == null) {
                        ps.setBytes(i, ma.getContent());
                    } else { //保存到文件
                        if (ma.getGuid() == null) {
                            Tools.createFolder(path);
                            Tools.writerBinaryFile(path + fGuid, ma.getContent());
                        }
                    }
                    ps.execute();

                }
            }
            ConnectionManager.commit(conn);
        } catch (Exception ex) {
            // Rolls back the partial inserts, then rethrows the original exception.
            ConnectionManager.rollback(conn);
            throw ex;
        } finally {
            ConnectionManager.setAutoCommit(conn, true);
            ConnectionManager.close(ps);
        }
    }

    /**
     * 查询邮件
     * @param userId 搜索的邮箱用户id
     * @param pageNum 页数
     * @param pageSize 页大小
     * @param condition 其他搜索查询条件
     * @return 查询的邮件集合
     * @throws Exception 可能出现的异常
     */
    @Override
    public PageObjectBean searchMail(String userId, int pageNum, int pageSize,
                                     String condition) throws Exception {
        NormalMessage mails[] = null;
        PageObjectBean pob = new PageObjectBean();
        String sql = null, sqlCount = null;
        int startPos = 0;
        PreparedStatement smt = null;
        ResultSet rs = null;
        ArrayList mailList = new ArrayList();
        // Page size defaults to 12. Page 3 of size 12 gives startPos 24, so LIMIT 24,12 returns
        // rows 25 to 36; any pageNum below 1 starts at 0.
        if (pageSize <= 0) {
            pageSize = 12;
        }
        if (pageNum >= 1) {
            startPos = (pageNum - 1) * pageSize;
        }
        // Clamps a product that overflowed to a negative value.
        if (startPos < 0) {
            startPos = 0;
        }
        pob.setCurrentPage(pageNum);
        pob.setPageSize(pageSize);
        // condition is appended verbatim after the SenderId filter in both queries. It must be
        // empty or begin with a connective, and it may refer to the table alias a.
        sql =
                "select Guid,MessageId,Subject,SendTime,isHaveAttachment,SenderName,SenderAddress,M_Type from UserMailStore a where a.SenderId=?" +
                condition +
                " order by SendTime desc limit " + startPos + "," +
                pageSize;
        sqlCount =
                "select count(*) from UserMailStore a where a.SenderId=?" +
                condition;
        try {
            // The count query runs first with the same filter and fills in the total used for
            // paging.
            smt = conn.prepareStatement(sqlCount);
            smt.setString(1, userId);
            rs = smt.executeQuery();
            if (rs.next()) {
                pob.setTotalRecordCount(rs.getInt(1));
            }
            // The count resources are closed and rs is nulled before the page query, so the
            // finally block does not close them a second time.
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            rs = null;
            smt = conn.prepareStatement(sql);
            smt.setString(1, userId);
            rs = smt.executeQuery();
            while (rs.next()) {
                mailList.add(getMailFromResultSet(rs));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // With no rows, mails stays null, so the bean's list is null rather than an empty array.
        if (mailList.size() > 0) {
            mails = new NormalMessage[mailList.size()];
            mails = (NormalMessage[]) mailList.toArray(mails);
        }
        pob.setListObject(mails);
        return pob;
    }

    /**
     * 工具方法,从结果集的当前行读取邮件概要
     * @param rs ResultSet
     * @return 邮件
     * @throws Exception 可能出现的异常
     */
    @Override
    protected NormalMessage getMailFromResultSet(ResultSet rs) throws
            Exception {
        // Reads only the summary columns that searchMail selects; sender id, content and
        // recipients are left unset.
        NormalMessage nm = new NormalMessage();
        nm.setGuid(rs.getString("Guid"));
        nm.setMessageId(StringTools.ifNull(rs.getString("MessageId")));
        nm.setSubject(StringTools.ifNull(rs.getString("Subject")));
        nm.setSendTime(StringTools.dateToString(rs, "SendTime"));
        nm.setSenderName(StringTools.ifNull(rs.getString("SenderName")));
        nm.setSenderAddress(StringTools.ifNull(rs.getString("SenderAddress")));
        nm.setHaveAttachment(rs.getInt("isHaveAttachment"));
        nm.setType(rs.getInt("M_Type"));
        return nm;
    }

    /**
     * sql 添加命令语句
     * @return String
     */
    @Override
    protected String getMailParaAddSql() {
        // Id is computed as max(Id)+1 over the table, which is 1 for an empty table because of
        // IfNull. The 13 placeholders bind UserId through IsKeepBackup in column order.
        return
                "Insert into UserMailParameter_user(Id,UserId,MailAddress,RecieveHost,UserName,Password,SmtpHost," +
                "SmtpUsername,SmtpPassword,IsNeedAuth,IsSaveSentMail,LimitNumber,Status,IsKeepBackup) " +
                "select IfNull(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,? from UserMailParameter_user";
    }

}
