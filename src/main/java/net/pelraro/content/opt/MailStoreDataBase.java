/*
 * Base class for storing mail in a database through the inherited connection conn; subclasses for
 * each database supply message reading, search and attachment output. The concrete class is chosen
 * by reflection from the configured database type. This class records which messages each user has
 * already received, marks mail as read, and stores per-user mail settings in
 * UserMailParameter_user. Each statement it opens is closed in a finally block, and close()
 * releases the connection.
 */
package net.pelraro.content.opt;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.pelraro.common.I_MailStore;
import net.pelraro.common.NormalMessage;
import net.pelraro.content.MailParameter;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

/**
 * 邮件的数据库存储,子类按数据库类型命名(MailStoreMysql、MailStoreOracle)
 */
public abstract class MailStoreDataBase extends A_DbManager implements I_MailStore {
	/** 附件文件保存的目录,其下按用户分目录;null时附件保存在数据库中 */
	protected String attachmentSavePath = null;

	/**
	 * 配置的数据库类型的存储,如mysql为MailStoreMysql
	 */
	public static MailStoreDataBase getInstance() throws Exception {
		// Only the first letter of the type is upper-cased and the rest is kept as written. A
		// class that cannot be loaded or created throws instead of returning null.
		String type = DEFAULT_DATABASE;
		return (MailStoreDataBase) Class.forName("net.pelraro.content.opt.MailStore"
				+ type.substring(0, 1).toUpperCase() + type.substring(1)).newInstance();
	}

	public abstract NormalMessage getMail(HttpServletRequest request) throws Exception;

	public abstract NormalMessage getMail(String userId, String guid) throws Exception;

	public abstract void showAttachment(HttpServletRequest request, HttpServletResponse response);

	public abstract void showAttachment(HttpServletResponse response, String userId, String guid);

	public abstract PageObjectBean searchMail(String userId, int pageNum, int pageSize, String condition) throws Exception;

	protected abstract NormalMessage getMailFromResultSet(ResultSet rs) throws Exception;

	/**
	 * Must return an insert statement whose 13 placeholders follow the order bound in
	 * saveMailParameter, from UserId to IsKeepBackup.
	 */
	protected abstract String getMailParaAddSql();

	public void setAttachmentSavePath(String attachmentSavePath) {
		this.attachmentSavePath = attachmentSavePath;
	}

	/**
	 * 关闭存储的连接
	 */
	public void close() {
		// Closes the connection this store was given, such as the one MailFactory sets. The store
		// should not be used after this.
		ConnectionManager.close(conn);
	}

	/**
	 * 拼入SQL的值中不允许出现SQL关键字或引号
	 */
	protected void checkKeyword(String value) throws Exception {
		// Delegates to Tools.checkKeyword and passes on any exception it throws.
		net.gartania.engine.common.Tools.checkKeyword(value);
	}

	/**
	 * 标记邮件为已读
	 */
	protected void markRead(String guid) throws Exception {
		// An unknown guid updates zero rows and raises no error.
		update("update UserMailStore set IsRead=1 where Guid=?", new Object[] { guid });
	}

	/**
	 * Binds values in array order and ignores the affected row count, so callers cannot tell
	 * whether a row changed.
	 */
	private void update(String sql, Object[] values) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 该用户是否已收取过该邮件(邮件的唯一标识)
	 */
	public boolean isRecievedMail(String userId, String uniqueId) throws Exception {
		PreparedStatement ps = conn.prepareStatement("select count(*) from UserMailRecieved where UserId=? and MessageId=?");
		try {
			ps.setString(1, userId);
			ps.setString(2, uniqueId);
			ResultSet rs = ps.executeQuery();
			// Any count above zero means received, so several rows for the same message still read
			// as received.
			return rs.next() && rs.getInt(1) > 0;
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 记录该用户已收取的邮件(邮件的唯一标识)
	 */
	public void addMessageId(String userId, String uniqueId) throws Exception {
		// Inserts without checking for an existing row; use isRecievedMail to test first.
		update("insert into UserMailRecieved (UserId,MessageId) values (?,?)", new Object[] { userId, uniqueId });
	}

	/**
	 * 保存邮件设置:Id大于0时修改该用户的这一设置,否则新增
	 */
	public void saveMailParameter(MailParameter para) throws Exception {
		// An id above zero selects the update. Its where clause also matches UserId, so an id
		// owned by another user changes nothing, and no error is raised.
		PreparedStatement ps = conn.prepareStatement(para.getId() > 0
				? "update UserMailParameter_user set UserId=?,MailAddress=?,RecieveHost=?,UserName=?,Password=?,SmtpHost=?,"
						+ "SmtpUsername=?,SmtpPassword=?,IsNeedAuth=?,IsSaveSentMail=?,LimitNumber=?,Status=?,IsKeepBackup=?"
						+ " where Id=? and UserId=?"
				: getMailParaAddSql());
		try {
			// Placeholders 1 to 13 are the same for update and insert; booleans are written as 1
			// or 0.
			int i = 1;
			ps.setString(i++, para.getUserId());
			ps.setString(i++, para.getMailAddress());
			ps.setString(i++, para.getRecieveHost());
			ps.setString(i++, para.getUsername());
			ps.setString(i++, para.getPassword());
			ps.setString(i++, para.getSmtpHost());
			ps.setString(i++, para.getSmtpUsername());
			ps.setString(i++, para.getSmtpPassword());
			ps.setInt(i++, para.isNeedAuth() ? 1 : 0);
			ps.setInt(i++, para.isSaveSentMail() ? 1 : 0);
			ps.setInt(i++, para.getLimitCount());
			ps.setInt(i++, para.getStatus());
			ps.setInt(i++, para.isKeepBackup() ? 1 : 0);
			// Only the update has the extra placeholders 14 and 15, for Id and UserId.
			if (para.getId() > 0) {
				ps.setInt(i++, para.getId());
				ps.setString(i, para.getUserId());
			}
			ps.executeUpdate();
		} finally {
			ConnectionManager.close(ps);
		}
	}

	public void deleteMailParameter(int id, String userId) throws Exception {
		update("delete from UserMailParameter_user where Id=? and UserId=?", new Object[] { new Integer(id), userId });
	}

	/**
	 * @return 该设置,不存在时为null
	 */
	public MailParameter getMailParameter(int id) throws Exception {
		MailParameter[] paras = getMailParameters("Id=?", new Integer(id));
		// Returns the first of the matching rows ordered by Id, or null when none match.
		return paras == null ? null : paras[0];
	}

	/**
	 * @return 该用户的设置,没有时为null
	 */
	public MailParameter[] getMailParameter(String userId) throws Exception {
		return getMailParameters("UserId=?", userId);
	}

	private MailParameter[] getMailParameters(String condition, Object value) throws Exception {
		ArrayList list = new ArrayList();
		// condition is spliced into the SQL and must contain exactly one placeholder, which value
		// binds; both callers pass fixed column tests.
		PreparedStatement ps = conn.prepareStatement("select * from UserMailParameter_user where " + condition + " order by Id");
		try {
			ps.setObject(1, value);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				MailParameter p = new MailParameter();
				p.setId(rs.getInt("Id"));
				p.setUserId(rs.getString("UserId"));
				p.setMailAddress(rs.getString("MailAddress"));
				p.setRecieveHost(rs.getString("RecieveHost"));
				p.setUsername(rs.getString("UserName"));
				p.setPassword(rs.getString("Password"));
				p.setSmtpHost(rs.getString("SmtpHost"));
				p.setSmtpUsername(rs.getString("SmtpUsername"));
				p.setSmtpPassword(rs.getString("SmtpPassword"));
				// Only the stored value 1 reads as true; 0 and any other number read as false.
				p.setNeedAuth(rs.getInt("IsNeedAuth") == 1);
				p.setSaveSentMail(rs.getInt("IsSaveSentMail") == 1);
				p.setLimitCount(rs.getInt("LimitNumber"));
				p.setStatus(rs.getInt("Status"));
				p.setKeepBackup(rs.getInt("IsKeepBackup") == 1);
				list.add(p);
			}
		} finally {
			ConnectionManager.close(ps);
		}
		return list.size() == 0 ? null : (MailParameter[]) list.toArray(new MailParameter[list.size()]);
	}
}
