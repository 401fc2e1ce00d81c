/*
 * Writes the current record of a template table. saveTable first fills empty fields of a new
 * record from their add rules and picks the fields to write. It then builds an insert or an update
 * with one "?" per field and binds the values in the same order as the field list.
 */
package net.gartania.engine.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;

/**
 * 模板绑定的表中的业务数据
 */
public class UserDataManager extends A_DbManager {
	/** 添加规则:新的唯一标识 */
	public static final String RULE_GUID = "guid";
	/** 添加规则:字段的下一个编号 */
	public static final String RULE_ADD_ONE = "addone";

	/**
	 * @param sqlTail " from 表名"及条件
	 * @return 字段的最大值加一,没有记录时为1
	 */
	public int getNextId(String idFieldname, StringBuffer sqlTail) throws Exception {
		Statement stmt = conn.createStatement();
		try {
			// sqlTail follows the expression directly: " from news where Cat=3" gives "select
			// IFNULL(max(Id),0)+1 from news where Cat=3".
			ResultSet rs = stmt.executeQuery("select IFNULL(max(" + idFieldname + "),0)+1" + sqlTail);
			return rs.next() ? rs.getInt(1) : 1;
		} finally {
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * 保存表的当前记录:操作类型为0时新增(空字段按添加规则填写),否则按系统字段更新有值(含空串)的字段
	 */
	public void saveTable(TableObject table) throws Exception {
		fillAddRules(table);
		ArrayList fields = new ArrayList();
		for (int i = 0; i < table.length(); i++) {
			TableField f = table.get(i);
			// Fields with status 0 and large-object fields are never written by this method.
			if (f.getStatus() == 0 || f.getFieldType() == TableField.TYPE_BLOB) continue;
			if (table.getActionType() == TableObject.ACTION_NEW) {
				fields.add(f);
			} else if (!f.isSystemField() && f.getFieldValue() != null) {
				fields.add(f);
			}
		}
		StringBuffer sql = new StringBuffer();
		if (table.getActionType() == TableObject.ACTION_NEW) {
			StringBuffer marks = new StringBuffer();
			for (int i = 0; i < fields.size(); i++) {
				sql.append(i > 0 ? "," : "").append(((TableField) fields.get(i)).getFieldName());
				marks.append(i > 0 ? ",?" : "?");
			}
			// Fields Id and Title give "insert into news (Id,Title) values (?,?)".
			sql.insert(0, "insert into " + table.getTableName() + " (").append(") values (").append(marks).append(")");
		} else {
			// An update needs system fields to build its where clause.
			if (table.sysLength() == 0) throw new Exception("表[" + table.getBusinessName() + "]的没有定义系统字段");
			for (int i = 0; i < fields.size(); i++) {
				sql.append(i > 0 ? "," : "").append(((TableField) fields.get(i)).getFieldName()).append("=?");
			}
			sql.insert(0, "update " + table.getTableName() + " set ").append(" where ");
			for (int i = 0; i < table.sysLength(); i++) {
				sql.append(i > 0 ? " and " : "").append(table.getSysField(i).getFieldName()).append("=?");
				// System fields are appended after the set fields so their values bind to the
				// where markers: "update news set Title=? where Id=?" binds Title and then Id.
				fields.add(table.getSysField(i));
			}
		}
		PreparedStatement ps = conn.prepareStatement(sql.toString());
		try {
			for (int i = 0; i < fields.size(); i++) {
				TableField f = (TableField) fields.get(i);
				// An empty non-text value is bound as SQL NULL; string and text fields keep their
				// value, so "" stays "".
				if (f.isEmptyValue() && f.getFieldType() != TableField.TYPE_STRING && f.getFieldType() != TableField.TYPE_TEXT) {
					ps.setNull(i + 1, java.sql.Types.VARCHAR);
				} else {
					ps.setString(i + 1, f.getFieldValue());
				}
			}
			ps.executeUpdate();
		} finally {
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 新增记录(操作类型0)的空字段按添加规则填写:guid为新的唯一标识,addone为下一个编号,其他规则为缺省值
	 */
	public void fillAddRules(TableObject table) throws Exception {
		// The loop condition tests the action type, so nothing is filled unless the record is new.
		for (int i = 0; table.getActionType() == TableObject.ACTION_NEW && i < table.length(); i++) fillAddRule(table.get(i));
	}

	private void fillAddRule(TableField f) throws Exception {
		String rule = f.getAddRule();
		// Only empty fields with a non-blank rule are filled.
		if (!f.isEmptyValue() || rule == null || rule.trim().length() == 0) return;
		AddRuleManager arm = AddRuleManager.getInstance();
		if (rule.equalsIgnoreCase(RULE_GUID)) {
			f.setFieldValue(arm.getNextGUID());
		} else if (rule.equalsIgnoreCase(RULE_ADD_ONE)) {
			f.setFieldValue(arm.getNextNumber(conn, f, null));
		} else {
			// Any other rule is itself the default value, trimmed: " 0 " gives "0".
			f.setFieldValue(rule.trim());
		}
	}
}
