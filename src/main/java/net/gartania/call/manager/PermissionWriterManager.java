/*
 * Base class for reading and writing rows of RightMappingDefine_sys, each holding a guid, item id,
 * right bit, mapping type and two mapping keys. It also writes role expressions into
 * ListItemDefine_sys and TemplateDefine_sys. getInstance picks a database-specific subclass by
 * reflection. Every method here runs its SQL on the connection inherited from A_DbManager.
 */
package net.gartania.call.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.call.eo.RightMappingBean;
import net.gartania.engine.common.Tools;
import net.sylaria.common.A_DbManager;

public abstract class PermissionWriterManager extends A_DbManager {

	public static PermissionWriterManager getInstance() {
		return getInstance(null);
	}

	public static PermissionWriterManager getInstance(String db_Type) {
		PermissionWriterManager pwm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = DEFAULT_DATABASE;
			}
			// For example, type "mysql" loads
			// net.gartania.call.manager.mysql.PermissionWriterManager. Any failure is printed and
			// null is returned.
			pwm = (PermissionWriterManager) Class.forName(
					"net.gartania.call.manager." + pkName
							+ ".PermissionWriterManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pwm;
	}

	/**
	 * 新建资源的权限映射
	 *
	 * @param bean
	 * @throws Exception
	 */
	public void addResourceRightMapping(RightMappingBean bean) throws Exception {
		String sql = "Insert into RightMappingDefine_sys "
				+ "(Guid,ItemId,RightBit,MappingType,MappingKey,MappingKey1)"
				+ " values(?,?,?,?,?,?)";
		PreparedStatement ps = conn.prepareStatement(sql);
		// The bind order must match the column list. The last parameter uses i without
		// incrementing it because nothing follows.
		int i = 1;
		ps.setString(i++, bean.getGuid());
		ps.setString(i++, bean.getItemId());
		ps.setInt(i++, bean.getRightBit());
		ps.setInt(i++, bean.getMappingType());
		ps.setString(i++, bean.getMappingKey());
		ps.setString(i, bean.getMappingKey1());
		ps.execute();
	}

	/**
	 * 获取指定资源的所有权限映射
	 *
	 * @param itemId
	 *            资源标识
	 * @return 资源权限映射的结合
	 * @throws Exception
	 */
	public ArrayList getRightMappingByItemId(String itemId) throws Exception {
		// Passing -1 skips the MappingType filter, so mappings of every type are returned.
		return getRightMappingByItemId(itemId, -1);
	}

	/**
	 * 获取指定资源的权限映射，可指定权限映射的类型，-1时表示所有类型
	 *
	 * @param itemId
	 *            资源标识
	 * @param exclusiveType
	 *            指定查询权限映射类型
	 * @return 资源权限映射的结合
	 * @throws Exception
	 */
	public ArrayList getRightMappingByItemId(String itemId, int exclusiveType)
			throws Exception {
		// Stays null when no row matches, so callers get null rather than an empty list and must
		// check for it.
		ArrayList list = null;
		Tools.checkKeyword(itemId);
		StringBuffer sb = new StringBuffer(
				"Select * from RightMappingDefine_sys");
		sb.append(" where ItemId=?");
		// The type is appended as a literal while the item id stays a bind parameter. For example,
		// itemId "A", type 2 gives "Select * from RightMappingDefine_sys where ItemId=? and
		// MappingType=2".
		if (exclusiveType != -1) {
			sb.append(" and MappingType=").append(exclusiveType);
		}
		PreparedStatement smt = conn.prepareStatement(sb.toString());
		smt.setString(1, itemId);
		ResultSet rs = smt.executeQuery();
		while (rs.next()) {
			if (list == null) {
				list = new ArrayList();
			}
			RightMappingBean bean = new RightMappingBean();
			bean.setGuid(rs.getString("Guid"));
			bean.setItemId(rs.getString("ItemId"));
			bean.setRightBit(rs.getInt("RightBit"));
			bean.setMappingType(rs.getInt("MappingType"));
			bean.setMappingKey(rs.getString("MappingKey"));
			bean.setMappingKey1(rs.getString("MappingKey1"));
			list.add(bean);
		}
		// Closing the statement also closes its result set under JDBC.
		smt.close();
		return list;
	}

	/**
	 * 根据角色检索或获取指定用户所拥有的权限
	 *
	 * @param key1
	 *            映射关键值1
	 * @param key2
	 *            映射关键值2
	 * @param mappingType
	 *            映射类型，-1表示从所有类型进行查找
	 * @return 资源权限映射的结合
	 * @throws Exception
	 */
	public ArrayList getRightMappingByKey(String key1, String key2,
			int mappingType) throws Exception {
		StringBuffer sqlBuf = new StringBuffer();
		ArrayList list = null;
		// The WHERE clause holds only the filters that are given, joined by " and ". For example,
		// key1 "r1", key2 null and type 3 give "MappingKey=? and MappingType=3", with "r1" bound
		// at index 1.
		if (key1 != null) {
			sqlBuf.append("MappingKey=?");
		}
		if (key2 != null) {
			if (key1 != null) {
				sqlBuf.append(" and ");
			}
			sqlBuf.append("MappingKey1=?");
		}
		if (mappingType != -1) {
			if (key1 != null || key2 != null) {
				sqlBuf.append(" and ");
			}
			sqlBuf.append("MappingType=").append(mappingType);
		}
		// The prefix is inserted after the clause is built, so the joiners above depend only on
		// which filters are present.
		sqlBuf.insert(0, "Select * from RightMappingDefine_sys where ");
		PreparedStatement ps = conn.prepareStatement(sqlBuf.toString());
		// i counts only non-null keys, so bind positions follow the order in which the
		// placeholders were appended.
		int i = 1;
		if (key1 != null) {
			ps.setString(i++, key1);
		}
		if (key2 != null) {
			ps.setString(i++, key2);
		}
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			// As in getRightMappingByItemId, the result is null when nothing matches.
			if (list == null) {
				list = new ArrayList();
			}
			RightMappingBean bean = new RightMappingBean();
			bean.setGuid(rs.getString("Guid"));
			bean.setItemId(rs.getString("ItemId"));
			bean.setRightBit(rs.getInt("RightBit"));
			bean.setMappingType(rs.getInt("MappingType"));
			bean.setMappingKey(rs.getString("MappingKey"));
			bean.setMappingKey1(rs.getString("MappingKey1"));
			list.add(bean);
		}
		ps.close();
		return list;
	}

	/**
	 * 根据资源权限映射的guid更新相应的资源映射
	 *
	 * @param bean
	 * @throws Exception
	 */
	public void updateResourceRightMapping(RightMappingBean bean)
			throws Exception {
		String sql = "Update RightMappingDefine_sys "
				+ "set ItemId=?,RightBit=?,MappingType=?,MappingKey=?,MappingKey1=?"
				+ " where Guid=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		// Guid is bound last as the WHERE parameter. A guid that matches no row changes nothing
		// and raises no error.
		int i = 1;
		ps.setString(i++, bean.getItemId());
		ps.setInt(i++, bean.getRightBit());
		ps.setInt(i++, bean.getMappingType());
		ps.setString(i++, bean.getMappingKey());
		ps.setString(i++, bean.getMappingKey1());
		ps.setString(i, bean.getGuid());
		ps.execute();
	}

	/**
	 * 删除指定资源权限映射
	 *
	 * @param guid
	 *            资源权限映射标识
	 * @throws Exception
	 */
	public void deleteResourceRightMapping(String guid) throws Exception {
		String sql = "Delete From RightMappingDefine_sys where Guid=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, guid);
		ps.execute();
	}

	/**
	 * 保存指定数据列表的权限设置（包括字段权限和链接权限）
	 *
	 * @param listId
	 *            数据列表ID
	 * @param listField
	 *            数据列表字段ID
	 * @param type
	 *            权限类型，1：链接权限，其他：字段权限
	 * @param expression
	 *            权限表达式
	 * @throws Exception
	 */
	public void saveListFieldPermission(int listId, int listField, int type,
			String expression) throws Exception {
		// Only type 1 writes LinkRoleId. Every other value, such as 0 or 2, writes RoleId of the
		// row matched by list id and field id.
		String sql = "Update ListItemDefine_sys set "
				+ (type == 1 ? "LinkRoleId" : "RoleId")
				+ "=? where List_Id=? and ListFieldId=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, expression);// 权限表达式
		ps.setInt(2, listId);
		ps.setInt(3, listField);
		ps.execute();
	}

	public void saveTemplatePermission(int tempId, String expression)
			throws Exception {
		// Replaces the RoleId expression of the single template whose Temp_Id matches.
		String sql = "Update TemplateDefine_sys set RoleId=? where Temp_Id=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, expression);// 权限表达式
		ps.setInt(2, tempId);
		ps.execute();
	}
}
