/*
 * Saves, deletes and loads mail account settings for the user whose Operator object sits in the
 * session under "user_Info", reading form fields from the request and passing MailParameter
 * objects to a shared MailStoreDataBase. Global settings are kept under the fixed user id
 * "@global" and can only be read or written by a super admin. Every database method takes a fresh
 * connection, hands it to the store with setConnection before making any store call, and closes it
 * in a finally block. Int results are status codes: 0 for success, -9 for no signed-in user, -8
 * for not a super admin, -2 for a bad id and -1 for a failed store call.
 */
package net.pelraro.content;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.pelraro.content.opt.MailStoreDataBase;
import net.pelraro.smtp.client.SendMailContent;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

public class MailAction {
  /**
   * Shared by every method of this instance, and each method replaces its connection with
   * setConnection before use.
   */
  MailStoreDataBase msd = null;

  public MailAction() {
    try {
      msd = MailStoreDataBase.getInstance();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public int saveMailParameter(HttpServletRequest request) {
    int status = 0;
    // A missing session user means nobody is signed in, so the method returns -9 before reading
    // any form fields.
    Operator op = (Operator) request.getSession().getAttribute("user_Info");
    if (op == null) {
      return -9;
    }
    Connection conn = null;
    MailParameter para = null;
    try {
      // The request charset has to be set before the first getParameter call, or the fields are
      // decoded with the default charset; any failure here is ignored.
      request.setCharacterEncoding("GBK");
    }
    catch (Exception ex) {}
    ;
    int id = -1;
    String userId = op.getUserId();
    String mailAddress = request.getParameter("mailAddress");
    String recieveHost = request.getParameter("recieveHost");
    String userName = request.getParameter("username");
    String password = request.getParameter("password");
    String smtpHost = request.getParameter("smtpHost");
    String smtpUsername = request.getParameter("smtpUsername");
    String smtpPassword = request.getParameter("smtpPassword");
    // new Boolean(String) is true only for "true" in any letter case, so a missing box or a value
    // like "on" or "1" gives false.
    boolean isNeedAuth = new Boolean(request.getParameter("isNeedAuth")).booleanValue();
    boolean isSaveSentMail = new Boolean(request.getParameter("isSaveSentMail")).booleanValue();
    boolean isKeepBackup = new Boolean(request.getParameter("isKeepBackup")).booleanValue();
    String useStatus = request.getParameter("status");
    int limitInt = 0;

    // The id stays -1 when the field is absent or not an integer, and the limit likewise stays 0.
    if (StringTools.isInteger(request.getParameter("id"))) {
      id = Integer.parseInt(request.getParameter("id"), 10);
    }
    if (StringTools.isInteger(request.getParameter("limitInt"))) {
      limitInt = Integer.parseInt(request.getParameter("limitInt"), 10);
    }

    try {
      conn = getConnection();
      msd.setConnection(conn);
      para = new MailParameter();
      para.setId(id);
      para.setUserId(userId);
      para.setMailAddress(mailAddress);
      para.setRecieveHost(recieveHost);
      para.setUsername(userName);
      para.setPassword(password);
      para.setSmtpHost(smtpHost);
      para.setSmtpUsername(smtpUsername);
      para.setSmtpPassword(smtpPassword);
      para.setNeedAuth(isNeedAuth);
      para.setSaveSentMail(isSaveSentMail);
      para.setKeepBackup(isKeepBackup);
      para.setLimitCount(limitInt);
      // Only the exact string "1" turns the setting on; null, "0" or "yes" store 0.
      para.setStatus( (useStatus != null && useStatus.equals("1") ? 1 : 0));
      msd.saveMailParameter(para);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      status = -1;
    }
    finally {
      closeConnection(conn);
    }
    // The cached "mailParameter" session entry is removed even when the save failed and the status
    // is -1.
    request.getSession().removeAttribute("mailParameter");
    return status;
  }

  public int saveGlobalMailParameter(HttpServletRequest request, ServletContext application) {
    try {
      request.setCharacterEncoding("GBK");
    }
    catch (Exception ex) {}
    ;
    int status = 0;

    Operator op = (Operator) request.getSession().getAttribute("user_Info");
    if (op == null) {
      return -9;
    }
    Connection conn = null;
    MailParameter para = null;
    int id = -1;
    // Global settings are stored under this fixed id instead of the operator's id, and only the
    // SMTP fields are filled in.
    String userId = "@global";
    String mailAddress = request.getParameter("mailAddress");
    String smtpUserName = request.getParameter("smtpUsername");
    String smtpPassword = request.getParameter("smtpPassword");
    String smtpHost = request.getParameter("smtpHost");
    boolean isNeedAuth = new Boolean(request.getParameter("isNeedAuth")).booleanValue();
    boolean isSaveSentMail = new Boolean(request.getParameter("isSaveSentMail")).booleanValue();
    int limitInt = 0;

    // The admin check runs after the fields are read but before anything is written, and it
    // returns -8.
    if (!op.isSuperAdminUser()) {
      return -8;
    }

    if (StringTools.isInteger(request.getParameter("id"))) {
      id = Integer.parseInt(request.getParameter("id"), 10);
    }
    if (StringTools.isInteger(request.getParameter("limitInt"))) {
      limitInt = Integer.parseInt(request.getParameter("limitInt"), 10);
    }
    try {
      conn = getConnection();
      msd.setConnection(conn);
      para = new MailParameter();
      para.setId(id);
      para.setUserId(userId);
      para.setMailAddress(mailAddress);
      para.setSmtpUsername(smtpUserName);
      para.setSmtpPassword(smtpPassword);
      para.setSmtpHost(smtpHost);
      para.setNeedAuth(isNeedAuth);
      para.setSaveSentMail(isSaveSentMail);
      para.setLimitCount(limitInt);
      // A global record is always saved as active.
      para.setStatus(1);
      msd.saveMailParameter(para);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      status = -1;
    }
    finally {
      closeConnection(conn);
    }
    // The application-wide mail configuration is dropped after every attempt, whether or not the
    // save succeeded.
    SendMailContent.removeConfiguration(application);
    return status;
  }

  public int deleteMailParameter(HttpServletRequest request) {
    int status = 0;
    Operator op = (Operator) request.getSession().getAttribute("user_Info");
    if (op == null) {
      return -9;
    }
    Connection conn = null;
    int id = -1;
    String userId = op.getUserId();
    // A non-integer id sets the status to -2, but the delete below still runs with id -1; an
    // exception there turns the status into -1.
    if (StringTools.isInteger(request.getParameter("id"))) {
      id = Integer.parseInt(request.getParameter("id"), 10);
    }
    else {
      status = -2;
    }

    try {
      conn = getConnection();
      msd.setConnection(conn);
      // Both the record id and the caller's user id are passed to the store.
      msd.deleteMailParameter(id, userId);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      status = -1;
    }
    finally {
      closeConnection(conn);
    }
    request.getSession().removeAttribute("mailParameter");
    return status;
  }

  public MailParameter getMailParameter(HttpServletRequest request) {
    MailParameter para = null;
    Operator op = (Operator) request.getSession().getAttribute("user_Info");
    if (op == null) {
      return null;
    }
    Connection conn = null;
    int id = -1;
    // A missing or non-numeric id is looked up as -1.
    if (StringTools.isInteger(request.getParameter("id"))) {
      id = Integer.parseInt(request.getParameter("id"), 10);
    }
    try {
      conn = getConnection();
      msd.setConnection(conn);
      para = msd.getMailParameter(id);
      // only the signed-in user's own settings
      if (para != null && !op.getUserId().equals(para.getUserId())) {
        para = null;
      }
    }
    catch (Exception ex) {
      // Errors are only printed, so a failed lookup returns null, just like a record that belongs
      // to another user.
      ex.printStackTrace();
    }
    finally {
      closeConnection(conn);
    }
    return para;
  }

  public MailParameter getGlobalMailParameter(HttpServletRequest request) {
    MailParameter para = null;
    Operator op = (Operator) request.getSession().getAttribute("user_Info");
    // Callers get null both when nobody is signed in and when the user is not a super admin, so
    // the two cases look the same.
    if (op == null || !op.isSuperAdminUser()) {
      return null;
    }
    Connection conn = null;
    try {
      conn = getConnection();
      msd.setConnection(conn);
      MailParameter[] paras = msd.getMailParameter("@global");
      // Only the first global record is used; an empty array throws inside the try, so the method
      // returns null.
      if (paras != null) {
        para = paras[0];
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      closeConnection(conn);
    }
    return para;
  }

  public MailParameter[] getMailParameters(HttpServletRequest request) {
    MailParameter[] paras = null;
    Operator op = (Operator) request.getSession().getAttribute("user_Info");
    if (op == null) {
      return null;
    }
    Connection conn = null;
    String userId = op.getUserId();
    try {
      conn = getConnection();
      msd.setConnection(conn);
      // The same by-user-id lookup that loads the "@global" record here returns all records of the
      // signed-in user.
      paras = msd.getMailParameter(userId);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      closeConnection(conn);
    }
    return paras;
  }

  private Connection getConnection() throws Exception {
    return ConnectionManager.getInstance().getConnection();
  }

  private void closeConnection(Connection conn) {
    ConnectionManager.close(conn);
  }

}
