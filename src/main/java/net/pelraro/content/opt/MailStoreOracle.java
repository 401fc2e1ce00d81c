/*
 * Stores and reads a user's mail in Oracle tables: UserMailStore holds one row per message, and
 * UserMailAttachment holds attachments either as a BLOB in the row or as files under
 * attachmentSavePath/userId/guid. The request-based overloads take the "uid" and "mid" parameters
 * and pass them to the string overloads. saveMail inserts the message with empty CLOBs inside one
 * transaction, then reopens that row with select for update to fill them, then writes each
 * attachment. getMail reads the row and its attachments and then calls markRead for unread mail.
 * searchMail counts matching rows and pages through them with nested rownum queries, turning each
 * row into a list entry with getMailFromResultSet. Every query goes through the inherited conn
 * field.
 */
package net.pelraro.content.opt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class MailStoreOracle extends MailStoreDataBase {
    /**
     * Read once when the class loads, then handed to Tools.saveOracleClob and Tools.saveOracleBlob
     * on every save.
     */
    private static int oraConnState = Configuration.getInstance()
            .getDataBaseConnType();

    public MailStoreOracle() {
        super();
    }

    /**
     *
     * <p>
     * Title:getMail()
     * </p>
     * Description: 从数据库中获得指定邮件的全部信息
     *
     * @param request
     *            :HttpServletRequest
     * @return NormalMessage 取得的邮件
     * @throws Exception
     *             :Exception
     */
    @Override
    public NormalMessage getMail(HttpServletRequest request) throws Exception {
        String userId = request.getParameter("uid");
        String messageId = request.getParameter("mid");
        return getMail(userId, messageId);
    }

    /**
     *
     * <p>
     * Title: getMail()
     * </p>
     * Description: 根据邮件发送者和邮件标识号获取信件
     *
     * @param userId
     *            :String
     * @param guid
     *            :String
     * @return NormalMessage
     * @throws Exception
     */
    @Override
    public NormalMessage getMail(String userId, String guid) throws Exception {
        // Both lookups are keyed by sender and message guid; attachment rows point back to the
        // message through MGuid, which saveMail fills with the message guid.
        String sql = "select * from UserMailStore where SenderId=? and Guid=?";
        String sqlAttachment = "select * from UserMailAttachment where SenderId=? and MGuid=?";
        PreparedStatement ps = null;
        ResultSet rs = null, rsAttachment = null;
        NormalMessage nm = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, userId);
            ps.setString(2, guid);
            rs = ps.executeQuery();
            // Only the first matching row is used. If no row matches, nm stays null, no
            // attachments are read, markRead is skipped and null is returned.
            if (rs.next()) {
                nm = new NormalMessage();
                nm.setGuid(guid);
                nm.setSenderId(userId);
                nm.setMessageId(rs.getString("MessageId"));
                nm.setType(rs.getInt("M_Type"));
                nm.setSenderName(StringTools.ifNull(rs.getString("SenderName")));
                nm
                        .setSenderAddress(StringTools.ifNull(rs
                                .getString("SenderAddress")));
                nm.setSendTime(StringTools.dateToString(rs, "SendTime"));
                nm.setSubject(StringTools.ifNull(rs.getString("Subject")));
                nm.setContent(Tools.readFromClob(rs.getClob("Content")), rs
                        .getInt("ContentType"));
                nm.setReciepent(Tools.readFromClob(rs.getClob("Reciepents")));
                nm
                        .setRecieveAddress(StringTools.ifNull(rs
                                .getString("RecieveAddress")));
                nm.setCc(Tools.readFromClob(rs.getClob("Ccs")));
                // The message statement is closed before ps is reassigned, so the finally block
                // only has the attachment statement left to close.
                ConnectionManager.close(ps);
                ps = conn.prepareStatement(sqlAttachment);
                ps.setString(1, userId);
                ps.setString(2, guid);
                rsAttachment = ps.executeQuery();
                while (rsAttachment.next()) {
                    MailAttachment mt = new MailAttachment();
                    mt.setGuid(rsAttachment.getString("Guid"));
                    mt.setSenderId(userId);
                    // The attachment's message id is set to the message guid, not to the MessageId
                    // column.
                    mt.setMessageId(guid);
                    mt
                            .setFileName(StringTools.ifNull(rsAttachment
                                    .getString("FileName")));
                    mt
                            .setContentType(StringTools.ifNull(rsAttachment
                                    .getString("ContentType")));
                    mt.setSize(rsAttachment.getInt("FSize"));
                    nm.addAttachment(mt);
                }
            }
        } catch (Exception ex) {
            // Rethrown so the caller sees the failure; the finally block still closes all three
            // JDBC objects.
            throw ex;
        } finally {
            ConnectionManager.close(rsAttachment);
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
        // Bit 1 of M_Type marks unread mail. For example, type 3 gives 3 & 1 = 1, so markRead
        // runs; type 2 gives 0 and is left alone. This runs only after the cursors are closed.
        if (nm != null && (nm.getType() & 1) == 1) { // 如果当前邮件的类型是未读邮件，则将之标注为已读
            markRead(guid);
        }

        return nm;
    }

    /**
     *
     * <p>
     * Title:showAttachment()
     * </p>
     * Description 将指定邮件的附件显示给前台
     *
     * @param request
     *            :HttpServletRequest
     * @param response
     *            :HttpServletResponse
     */
    @Override
    public void showAttachment(HttpServletRequest request,
            HttpServletResponse response) {
        String userId = request.getParameter("uid");
        String guid = request.getParameter("mid");
        showAttachment(response, userId, guid);
    }

    /**
     *
     * <p>
     * Title:showAttachment()
     * </p>
     * Description:将指定邮件的附件显示给前台
     *
     * @param response
     *            :HttpServletResponse
     * @param userId
     *            :String
     * @param guid
     *            :String
     */
    @Override
    public void showAttachment(HttpServletResponse response, String userId,
            String guid) {
        java.sql.ResultSet rs = null;
        java.sql.PreparedStatement ps = null;
        // Here guid is the attachment's own Guid, not the message guid that getMail uses.
        String sql = "select ContentType,FileName,Content,SaveType from UserMailAttachment where Guid=? and SenderId=?";
        try {
            ServletOutputStream r2bOut = null;
            // One 100000-byte buffer serves both the file copy and the BLOB copy.
            byte[] bt = new byte[100000];
            int len = 0;
            ps = conn.prepareStatement(sql);
            ps.setString(1, guid);
            ps.setString(2, userId);
            rs = ps.executeQuery();
            if (rs.next()) {
                String contentType = rs.getString("ContentType");
                String fileName = rs.getString("FileName");
                int saveType = rs.getInt("SaveType");

                // Content type and download headers are set only when the stored type is not
                // blank. Otherwise the bytes go out with the container's default type and no file
                // name.
                if (StringTools.isBlankStr(contentType) == false) {
                    if (fileName == null || fileName.trim().length() == 0) {
                        fileName = "temp1";
                    }
                    // The name passes through StringTools.u2a before it is placed in the quoted
                    // filename of the header.
                    fileName = StringTools.u2a(fileName);
                    response.setContentType(contentType);
                    response.addHeader("Content-Disposition",
                            "attachment; filename=\"" + fileName + "\";");
                }
                r2bOut = response.getOutputStream();
                // A nonzero SaveType means the bytes are in a file named by the attachment guid
                // under the user's folder. A zero means they are in the Content BLOB. saveMail
                // writes 1 whenever attachmentSavePath is set.
                if (saveType != 0) {
                    String path = attachmentSavePath;
                    // With no configured folder, the stream is closed and the response body stays
                    // empty.
                    if (path == null) {
                        r2bOut.flush();
                        r2bOut.close();
                        return;
                    } else if (!path.endsWith(File.separator)) {
                        path = path + File.separator;
                    }
                    String basePath = path;
                    path += userId + File.separator;
                    File attachmentFile = new File(path + guid);
                    // The resolved file must lie under the base folder. For example, with base
                    // /data/att and userId "../x", the file resolves to /data/x/..., which fails
                    // the check, so an empty body is sent.
                    if (!isInsideFolder(basePath, attachmentFile)) {
                        r2bOut.flush();
                        r2bOut.close();
                        return;
                    }
                    InputStream fIn = new FileInputStream(attachmentFile);
                    // len starts at 0, so the loop is entered; it writes each chunk until read
                    // returns -1.
                    while (len != -1) {
                        if ((len = fIn.read(bt)) != -1) {
                            r2bOut.write(bt, 0, len);
                        }
                    }

                    fIn.close();
                } else {
                    Blob blob = rs.getBlob("Content");
                    if (blob != null) {
                        InputStream blobIn = blob.getBinaryStream();
                        while (len != -1) {
                            if ((len = blobIn.read(bt)) != -1) {
                                r2bOut.write(bt, 0, len);
                            }
                        }
                        blobIn.close();
                    }
                }
                r2bOut.flush();
                r2bOut.close();
            }
        } catch (Exception ex) {
            // Errors are only printed, so the response may already be partly written when copying
            // fails.
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
    }

    /**
     *
     * <p>
     * Title: saveMail()
     * </p>
     * Description:将邮件保存至数据库中
     *
     * @param mailObject
     *            :Object
     * @throws Exception
     */
    @Override
    public void saveMail(Object mailObject) throws Exception {
        PreparedStatement ps = null;
        PreparedStatement smt = null;
        // Any argument that is not a NormalMessage fails with ClassCastException before any SQL
        // runs.
        NormalMessage nm = (NormalMessage) mailObject;
        // The three CLOB columns are inserted as empty_Clob() so that the locked select below can
        // write their contents.
        String sql = "insert into UserMailStore(Guid,SenderId,MessageId,M_Type,SenderName,SenderAddress,SendTime,Subject,ContentType,"
                + "RecieveAddress,Content,Reciepents,Ccs,isHaveAttachment) values(?,?,?,?,?,?,?,?,?,?,empty_Clob(),empty_Clob(),empty_Clob(),?)";
        String sqlAtta = null;
        String sqlUpdate = null;
        ResultSet rs = null;
        // A fresh row guid is generated on every call; the message's own guid is not used for the
        // row.
        String mGuid = new GUID().toString();
        String path = null;

        // The storage mode is fixed for the whole call: with a folder configured, rows get
        // SaveType 1 and bytes go to files; without one, bytes go into the Content BLOB.
        if (attachmentSavePath != null) {
            path = attachmentSavePath;
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
            path = path + nm.getSenderId() + File.separator;
            sqlAtta = "insert into UserMailAttachment(Guid,SenderId,MGuid,FileName,ContentType,FSize,SaveType) values(?,?,?,?,?,?,1)";
        } else {
            sqlAtta = "insert into UserMailAttachment(Guid,SenderId,MGuid,FileName,ContentType,FSize,Content) values(?,?,?,?,?,?,empty_BLOB())";
        }
        try {
            int i = 1;
            String messageId = nm.getMessageId();
            // A blank MessageId is replaced with a generated GUID so the column always gets a
            // value.
            if (StringTools.isBlankStr(messageId)) {
                messageId = new GUID().toString();
            }
            // Autocommit is turned off so the message row, its CLOBs and its attachment rows
            // commit or roll back together; the finally block turns it back on.
            ConnectionManager.setAutoCommit(conn, false);
            ps = conn.prepareStatement(sql);
            ps.setString(i++, mGuid);
            ps.setString(i++, nm.getSenderId());
            ps.setString(i++, messageId);
            ps.setInt(i++, nm.getType());
            ps.setString(i++, nm.getSenderName());
            ps.setString(i++, nm.getSenderAddress());
            ps.setTimestamp(i++, StringTools.getCurrentSqlTime());
            ps.setString(i++, nm.getSubject());
            ps.setInt(i++, nm.getContentType());
            ps.setString(i++, nm.getRecieveAddress());
            // isHaveAttachment is stored as a 0/1 flag, which getMailFromResultSet later reads
            // back.
            ps.setInt(i++, nm.getAttachmentCount() == 0 ? 0 : 1);
            ps.execute();
            // For update locks the row that was just inserted, and the updatable cursor lets
            // Tools.saveOracleClob write into its CLOB columns.
            sqlUpdate = "select Content,Reciepents,Ccs from UserMailStore where SenderId=? and Guid=? for update";
            smt = conn.prepareStatement(sqlUpdate, ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
            smt.setString(1, nm.getSenderId());
            smt.setString(2, mGuid);
            rs = smt.executeQuery();
            if (rs.next()) {
                Tools.saveOracleClob(rs, "Content", nm.getContent(),
                        oraConnState);
                Tools.saveOracleClob(rs, "Reciepents", nm.getReciepents(),
                        oraConnState);
                Tools.saveOracleClob(rs, "Ccs", nm.getCcs(), oraConnState);
            }
            if (nm.getAttachmentCount() > 0) {
                ConnectionManager.close(ps);
                ps = conn.prepareStatement(sqlAtta);
                for (int x = 0; x < nm.getAttachmentCount(); x++) {
                    String fGuid = null;
                    MailAttachment ma = nm.getAttachment(x);
                    fGuid = ma.getGuid();
                    // An attachment keeps its existing guid; only attachments without one get a
                    // new GUID.
                    if (fGuid == null) {
                        fGuid = new GUID().toString();
                    }
                    i = 1;
                    ps.setString(i++, fGuid);
                    ps.setString(i++, nm.getSenderId());
                    ps.setString(i++, mGuid);
                    ps.setString(i++, ma.getFileName());
                    ps.setString(i++, ma.getContentType());
                    ps.setInt(i++, ma.getSize());
                    ps.execute();
                    // In BLOB mode, the previous cursor and statement are closed first, then the
                    // new attachment row is locked, its BLOB is written and the row is updated.
                    if (attachmentSavePath == null) {
                        sqlUpdate = "select Content from UserMailAttachment where SenderId=? and Guid=? for update";
                        ConnectionManager.close(rs);
                        ConnectionManager.close(smt);
                        smt = conn.prepareStatement(sqlUpdate,
                                ResultSet.TYPE_FORWARD_ONLY,
                                ResultSet.CONCUR_UPDATABLE);
                        smt.setString(1, nm.getSenderId());
                        smt.setString(2, fGuid);
                        rs = smt.executeQuery();
                        if (rs.next()) {
                            Tools.saveOracleBlob(rs, "Content", ma
                                    .getContent(), oraConnState);
                            rs.updateRow();
                        }
                    } else {
                        // A file is written only for attachments that arrived without a guid. An
                        // attachment that already has a guid gets a row but no new file. The
                        // rollback in the catch block does not remove files that were already
                        // written.
                        if (ma.getGuid() ==null) {
                            Tools.createFolder(path);
                            Tools.writerBinaryFile(path + fGuid, ma.getContent());
                        }
                    }
                }
            }

            ConnectionManager.commit(conn);
        } catch (Exception ex) {
            // Rolls back every insert made in this call and then rethrows to the caller.
            ConnectionManager.rollback(conn);
            throw ex;
        } finally {
            ConnectionManager.setAutoCommit(conn, true);
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            ConnectionManager.close(ps);
        }

    }

    /**
     *
     * <p>
     * Title:searchMail()
     * </p>
     * Description:分页显示得到的信件
     *
     * @param userId
     *            :String
     * @param pageNum
     *            :int
     * @param pageSize
     *            :int
     * @param condition
     *            :String
     * @return PageObjectBean
     */
    @Override
    public PageObjectBean searchMail(String userId, int pageNum, int pageSize,
            String condition) throws Exception {
        NormalMessage[] mails = null;
        PageObjectBean pob = new PageObjectBean();
        String sql = null;
        String sqlCount = null;
        int startPos = 0;
        PreparedStatement smt = null;
        ResultSet rs = null;
        ArrayList mailList = new ArrayList();
        // A page size of zero or less falls back to 12 mails per page.
        if (pageSize <= 0) { // 若未指定每频显示的信件数量，则将其设为如下的默认值
            pageSize = 12;
        }
        // For example, pageNum 3 with pageSize 12 gives startPos 24, so rows 25 to 36 are
        // returned. A pageNum below 1 leaves startPos at 0.
        if (pageNum >= 1) {
            startPos = (pageNum - 1) * pageSize;
        }
        if (startPos < 0) {
            startPos = 0;
        }
        pob.setCurrentPage(pageNum);
        pob.setPageSize(pageSize);

        // condition is appended as is after the sender filter, so it must start with its own " and
        // ..." and may refer to the alias a.
        sql = "select Guid,MessageId,Subject,SendTime,isHaveAttachment,SenderName,SenderAddress,"
                + "M_Type from UserMailStore a where a.SenderId=?"
                + condition + " order by SendTime desc";
        sqlCount = "select count(*) from UserMailStore a where a.SenderId=?"
                + condition;
        // rownum is assigned over the already ordered inner query, so row_Num follows SendTime
        // descending and the outer bounds pick one page.
        sql = "select a.* from (select rownum as row_Num,b.* from (" + sql
                + ") b) a where row_Num>" + startPos
                + " and row_Num<=" + (startPos + pageSize);

        try {
            // The count uses the same sender filter and condition as the page query, so the total
            // matches what can be paged through.
            smt = conn.prepareStatement(sqlCount);
            smt.setString(1, userId);
            rs = smt.executeQuery();
            if (rs.next()) {
                pob.setTotalRecordCount(rs.getInt(1));
            }
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
            smt = conn.prepareStatement(sql);
            smt.setString(1, userId);
            rs = smt.executeQuery();
            while (rs.next()) {
                mailList.add(getMailFromResultSet(rs));
            }
        } catch (Exception ex) {
            // Errors are only printed; the bean is still returned with whatever rows were
            // collected before the failure.
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // When no rows were found, the list object stays null rather than an empty array.
        if (mailList.size() > 0) {
            mails = new NormalMessage[mailList.size()];
            mails = (NormalMessage[]) mailList.toArray(mails);
        }
        pob.setListObject(mails);
        return pob;
    }

    /**
     * 根据数据库行数据，构建NormalMessage对象。
     *
     * @param rs
     *            :ResultSet
     * @return NormalMessage
     */
    @Override
    protected NormalMessage getMailFromResultSet(ResultSet rs) throws Exception {
        // Only the list columns are mapped; content, recipients, CCs and attachments stay unloaded
        // until getMail is called.
        NormalMessage nm = new NormalMessage();
        nm.setGuid(rs.getString("Guid"));
        nm.setMessageId(StringTools.ifNull(rs.getString("MessageId")));
        nm.setSubject(StringTools.ifNull(rs.getString("Subject")));
        nm.setSenderName(StringTools.ifNull(rs.getString("SenderName")));
        nm.setSenderAddress(StringTools.ifNull(rs.getString("SenderAddress")));
        nm.setSendTime(StringTools.dateToString(rs, "SendTime"));
        nm.setHaveAttachment(rs.getInt("isHaveAttachment"));
        nm.setType(rs.getInt("M_Type"));
        return nm;
    }

    /**
     *
     * <p>
     * Title:getMailParaAddSql()
     * </p>
     * Description:从mail参数表中得到新建参数的指令
     *
     * @return String：指令
     * @see net.pelraro.content.opt.MailStoreDataBase#getMailParaAddSql()
     */
    private static boolean isInsideFolder(String base, File file)
            throws IOException {
        // Canonical paths resolve ".." segments and links. The trailing separator keeps a sibling
        // such as /data/attx from matching the base /data/att.
        String basePath = new File(base).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    @Override
    protected String getMailParaAddSql() {
        String sql = "";
        // The new Id is computed inside the insert as max(Id)+1, or 1 on an empty table. The 13
        // placeholders are bound in the listed column order, starting with UserId.
        sql += "Insert into UserMailParameter_user(Id,UserId,MailAddress,"
                + "RecieveHost,UserName,Password,SmtpHost,SmtpUsername,"
                + "SmtpPassword,IsNeedAuth,IsSaveSentMail,LimitNumber,"
                + "Status,IsKeepBackup) select Nvl(max(Id),0)+1,?,?,?,?,?,?,"
                + "?,?,?,?,?,?,? from UserMailParameter_user";
        return sql;
    }

}
