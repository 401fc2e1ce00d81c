/*
 * Bean for one row of a user's mail settings, mapped column by column by MailStoreDataBase. It
 * holds the receiving account fields, the SMTP sending fields, and flags stored as the integers 1
 * or 0.
 */
package net.pelraro.content;

/**
 * 用户的邮件收发设置(UserMailParameter_user的一行);UserId为"@global"的是全局发送设置
 */
public class MailParameter {
	/**
	 * Zero until saved. saveMailParameter inserts a new row when id is 0 or less, and otherwise
	 * updates the row with this id and userId.
	 */
	private int id;
	private String userId;
	private String mailAddress;
	/**
	 * Host used for receiving mail, together with username and password; the smtp fields below are
	 * used for sending.
	 */
	private String recieveHost;
	private String username;
	private String password;
	private String smtpHost;
	private String smtpUsername;
	private String smtpPassword;
	private boolean needAuth;
	private boolean saveSentMail;
	/**
	 * Stored in IsKeepBackup. When read back, only the stored value 1 sets this flag, or the other
	 * two flags, to true.
	 */
	private boolean keepBackup;
	/** 一次收取的最多邮件数 */
	private int limitCount;
	/** 1为启用 */
	private int status;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getMailAddress() { return mailAddress; }
	public void setMailAddress(String mailAddress) { this.mailAddress = mailAddress; }
	public String getRecieveHost() { return recieveHost; }
	public void setRecieveHost(String recieveHost) { this.recieveHost = recieveHost; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getSmtpHost() { return smtpHost; }
	public void setSmtpHost(String smtpHost) { this.smtpHost = smtpHost; }
	public String getSmtpUsername() { return smtpUsername; }
	public void setSmtpUsername(String smtpUsername) { this.smtpUsername = smtpUsername; }
	public String getSmtpPassword() { return smtpPassword; }
	public void setSmtpPassword(String smtpPassword) { this.smtpPassword = smtpPassword; }
	public boolean isNeedAuth() { return needAuth; }
	public void setNeedAuth(boolean needAuth) { this.needAuth = needAuth; }
	public boolean isSaveSentMail() { return saveSentMail; }
	public void setSaveSentMail(boolean saveSentMail) { this.saveSentMail = saveSentMail; }
	public boolean isKeepBackup() { return keepBackup; }
	public void setKeepBackup(boolean keepBackup) { this.keepBackup = keepBackup; }
	public int getLimitCount() { return limitCount; }
	public void setLimitCount(int limitCount) { this.limitCount = limitCount; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
