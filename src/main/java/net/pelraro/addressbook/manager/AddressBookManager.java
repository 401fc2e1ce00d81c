/*
 * Stores each user's address-book contacts, contact groups and group memberships in three tables,
 * using the inherited connection conn. Writes go through update, which binds values by position
 * through prepare and closes the statement; reads map rows with toLinkman or toGroup. Paged
 * queries first count the matching rows, then fetch one page through SQL wrapped by the
 * database-specific subclass. Contact and group operations match the given userId. Deleting a
 * contact or a group also removes its rows in AddressGroupMember.
 */
package net.pelraro.addressbook.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.pelraro.addressbook.eo.Linkman;
import net.pelraro.addressbook.eo.UserGroup;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

/**
 * 通讯簿:用户的联系人、分组和分组成员。子类按数据库类型放在同名的包中
 */
public abstract class AddressBookManager extends A_DbManager {

	public static AddressBookManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Loads net.pelraro.addressbook.manager.<type>.AddressBookManager by reflection, using the
	 * inherited DEFAULT_DATABASE when db_Type is null. If the class is missing or cannot be
	 * created, the stack trace is printed and null is returned instead of an exception.
	 */
	public static AddressBookManager getInstance(String db_Type) {
		AddressBookManager abm = null;
		try {
			abm = (AddressBookManager) Class.forName("net.pelraro.addressbook.manager."
					+ (db_Type == null ? DEFAULT_DATABASE : db_Type) + ".AddressBookManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return abm;
	}

	/**
	 * 取指定部门(包括其下级部门)的系统用户的某一字段的SQL
	 */
	protected abstract String getCompositeSql(String fieldName, String departmentIds);

	/**
	 * 查询的某一页的SQL,页号从1开始
	 */
	protected abstract String getSearchLinkmanSql(String sql, int pageNum, int pageSize);

	/**
	 * 指定部门(逗号分隔的标识,包括其下级部门)的系统用户(SystemUser)的某一字段的值,如各人的邮件地址
	 */
	public ArrayList getDepartmentUserValues(String fieldName, String departmentIds) throws Exception {
		// getCompositeSql splices both arguments into SQL text. So fieldName must be word
		// characters only, and departmentIds word characters and commas, e.g. "12,15". Anything
		// else, including an empty string, is rejected here.
		if (!fieldName.matches("\\w+") || !departmentIds.matches("[\\w,]+")) throw new Exception("参数格式错误");
		ArrayList values = new ArrayList();
		Statement stmt = conn.createStatement();
		try {
			// Collects the first column of each row as a string, in result order.
			ResultSet rs = stmt.executeQuery(getCompositeSql(fieldName, departmentIds));
			while (rs.next()) values.add(rs.getString(1));
		} finally {
			ConnectionManager.close(stmt);
		}
		return values;
	}

	/**
	 * Binds values to placeholders 1 to n in array order. The caller owns the returned statement
	 * and must close it.
	 */
	private PreparedStatement prepare(String sql, Object[] values) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		return ps;
	}

	/**
	 * Returns the number of affected rows, which callers use to detect a record that is missing or
	 * belongs to another user.
	 */
	private int update(String sql, Object[] values) throws Exception {
		PreparedStatement ps = prepare(sql, values);
		try {
			return ps.executeUpdate();
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * Guid and UserId are copied as read; the other text columns go through StringTools.ifNull.
	 */
	private static Linkman toLinkman(ResultSet rs) throws Exception {
		Linkman l = new Linkman();
		l.setGuid(rs.getString("Guid"));
		l.setUserId(rs.getString("UserId"));
		l.setName(StringTools.ifNull(rs.getString("Name")));
		l.setContact(StringTools.ifNull(rs.getString("Contact")));
		l.setEmail(StringTools.ifNull(rs.getString("Email")));
		l.setOfficePhone(StringTools.ifNull(rs.getString("OfficePhone")));
		l.setMobile(StringTools.ifNull(rs.getString("Mobile")));
		return l;
	}

	private static UserGroup toGroup(ResultSet rs) throws Exception {
		UserGroup g = new UserGroup();
		g.setGuid(rs.getString("Guid"));
		g.setUserId(rs.getString("UserId"));
		g.setGroupName(StringTools.ifNull(rs.getString("GroupName")));
		g.setDescription(StringTools.ifNull(rs.getString("Description")));
		return g;
	}

	public void addLinkman(Linkman l) throws Exception {
		// A fresh GUID is always assigned, replacing any guid already set, and it stays on the
		// object for the caller.
		l.setGuid(new GUID().toString());
		update("insert into AddressLinkman (Guid,UserId,Name,Contact,Email,OfficePhone,Mobile) values (?,?,?,?,?,?,?)",
				new Object[] { l.getGuid(), l.getUserId(), l.getName(), l.getContact(), l.getEmail(), l.getOfficePhone(), l.getMobile() });
	}

	public void updateLinkman(Linkman l) throws Exception {
		// The update matches both Guid and UserId, so another user's contact updates zero rows and
		// is reported as not existing.
		if (update("update AddressLinkman set Name=?,Contact=?,Email=?,OfficePhone=?,Mobile=? where Guid=? and UserId=?",
				new Object[] { l.getName(), l.getContact(), l.getEmail(), l.getOfficePhone(), l.getMobile(), l.getGuid(), l.getUserId() }) == 0)
			throw new Exception("当前联系人不存在");
	}

	/**
	 * @return 该用户的联系人,不存在时为null
	 */
	public Linkman getLinkman(String guid, String userId) throws Exception {
		PreparedStatement ps = prepare("select * from AddressLinkman where Guid=? and UserId=?", new Object[] { guid, userId });
		try {
			ResultSet rs = ps.executeQuery();
			return rs.next() ? toLinkman(rs) : null;
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 删除该用户的这些联系人及其分组成员关系,guids为null时不删除
	 */
	public void deleteLinkman(String[] guids, String userId) throws Exception {
		for (int i = 0; guids != null && i < guids.length; i++) {
			// Memberships are removed only when this user's contact row was actually deleted.
			// Guids that belong to another user therefore leave that user's memberships alone.
			if (update("delete from AddressLinkman where Guid=? and UserId=?", new Object[] { guids[i], userId }) > 0)
				update("delete from AddressGroupMember where LinkmanGuid=?", new Object[] { guids[i] });
		}
	}

	/**
	 * from must start with a space and alias the contact table as l. It is appended to both
	 * "select count(*)" and "select l.*" and sorted by l.Name, and values bind the same
	 * placeholders in both queries.
	 */
	private PageObjectBean page(String from, Object[] values, int pageNum, int pageSize) throws Exception {
		PageObjectBean pob = new PageObjectBean();
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		PreparedStatement ps = prepare("select count(*)" + from, values);
		try {
			ResultSet rs = ps.executeQuery();
			// The count covers all matches across all pages, not just this one.
			if (rs.next()) pob.setTotalRecordCount(rs.getInt(1));
			ps.close();
			// Sorting by Name and then Guid keeps rows with equal names in a fixed order, so
			// consecutive pages neither repeat nor skip them.
			ps = prepare(getSearchLinkmanSql("select l.*" + from + " order by l.Name,l.Guid", pageNum, pageSize), values);
			rs = ps.executeQuery();
			ArrayList list = new ArrayList();
			while (rs.next()) list.add(toLinkman(rs));
			// If the page has no rows, listObject is not set.
			if (list.size() > 0) pob.setListObject(list.toArray(new Linkman[list.size()]));
		} finally {
			ConnectionManager.close(ps);
		}
		return pob;
	}

	/**
	 * 按姓名(包含,可为空)查询用户的联系人,列表为Linkman[],没有时为null
	 */
	public PageObjectBean searchLinkman(Linkman condition, int pageNum, int pageSize) throws Exception {
		// The name is wrapped in % to find contacts that contain it: "li" becomes "%li%". An empty
		// name gives "%%", which matches every contact of the user whose Name is not null. A % or
		// _ typed in the name acts as a LIKE wildcard.
		return page(" from AddressLinkman l where l.UserId=? and l.Name like ?",
				new Object[] { condition.getUserId(), "%" + StringTools.ifNull(condition.getName()) + "%" }, pageNum, pageSize);
	}

	/**
	 * 分组(condition的guid)中的联系人,可按姓名(包含)过滤
	 */
	public PageObjectBean getGroupLinkmans(Linkman condition, int pageNum, int pageSize) throws Exception {
		// The joins keep only contacts that are members of the group, and g.UserId limits the
		// group to the requesting user. The name filter works as in searchLinkman.
		return page(" from AddressLinkman l join AddressGroupMember m on m.LinkmanGuid=l.Guid"
				+ " join AddressGroup g on g.Guid=m.GroupGuid where g.Guid=? and g.UserId=? and l.Name like ?",
				new Object[] { condition.getGuid(), condition.getUserId(), "%" + StringTools.ifNull(condition.getName()) + "%" },
				pageNum, pageSize);
	}

	public void addUserGroup(UserGroup g) throws Exception {
		// As in addLinkman, the guid is always regenerated and stays on the argument.
		g.setGuid(new GUID().toString());
		update("insert into AddressGroup (Guid,UserId,GroupName,Description) values (?,?,?,?)",
				new Object[] { g.getGuid(), g.getUserId(), g.getGroupName(), g.getDescription() });
	}

	public void updateUserGroup(UserGroup g) throws Exception {
		if (update("update AddressGroup set GroupName=?,Description=? where Guid=? and UserId=?",
				new Object[] { g.getGroupName(), g.getDescription(), g.getGuid(), g.getUserId() }) == 0)
			throw new Exception("当前用户组不存在");
	}

	/**
	 * 删除该用户的分组及其成员关系
	 */
	public void deleteUserGroup(String guid, String userId) throws Exception {
		// Memberships are deleted only after this user's group row was found and removed, so a
		// wrong owner throws before any membership changes.
		if (update("delete from AddressGroup where Guid=? and UserId=?", new Object[] { guid, userId }) == 0)
			throw new Exception("当前用户组不存在");
		update("delete from AddressGroupMember where GroupGuid=?", new Object[] { guid });
	}

	/**
	 * @return 该用户的分组,不存在时为null
	 */
	public UserGroup getUserGroup(String guid, String userId) throws Exception {
		PreparedStatement ps = prepare("select * from AddressGroup where Guid=? and UserId=?", new Object[] { guid, userId });
		try {
			ResultSet rs = ps.executeQuery();
			return rs.next() ? toGroup(rs) : null;
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * @return 该用户的全部分组(按名称),没有时为null
	 */
	public UserGroup[] getUserGroups(String userId) throws Exception {
		ArrayList list = new ArrayList();
		PreparedStatement ps = prepare("select * from AddressGroup where UserId=? order by GroupName,Guid", new Object[] { userId });
		try {
			ResultSet rs = ps.executeQuery();
			while (rs.next()) list.add(toGroup(rs));
		} finally {
			ConnectionManager.close(ps);
		}
		return list.size() == 0 ? null : (UserGroup[]) list.toArray(new UserGroup[list.size()]);
	}

	/**
	 * 将该用户的联系人加入其分组,已是成员的和空标识略过
	 */
	public void addUserGroupMembers(String groupGuid, String[] guids, String userId) throws Exception {
		// Checking that the group belongs to userId first means one user cannot add members to
		// another user's group.
		if (getUserGroup(groupGuid, userId) == null) throw new Exception("当前用户组不存在");
		for (int i = 0; i < guids.length; i++) {
			// The insert-select adds a row only when the contact belongs to userId and is not
			// already in the group. Unknown, foreign or duplicate ids insert nothing. Ids are
			// trimmed before binding.
			update("insert into AddressGroupMember (GroupGuid,LinkmanGuid) select ?,Guid from AddressLinkman"
					+ " where Guid=? and UserId=? and not exists (select 1 from AddressGroupMember where GroupGuid=? and LinkmanGuid=?)",
					new Object[] { groupGuid, guids[i].trim(), userId, groupGuid, guids[i].trim() });
		}
	}

	public void removeUserGroupMembers(String groupGuid, String[] guids, String userId) throws Exception {
		if (getUserGroup(groupGuid, userId) == null) throw new Exception("当前用户组不存在");
		for (int i = 0; i < guids.length; i++) {
			// Ids are bound as given, without trimming; an id that is not a member deletes
			// nothing.
			update("delete from AddressGroupMember where GroupGuid=? and LinkmanGuid=?", new Object[] { groupGuid, guids[i] });
		}
	}
}
