/*
 * Models a template-bound table: ordered fields, a second list holding the fields flagged as
 * system fields when added, and whether this submission inserts or updates. copy gives each form
 * its own field copies via TableField.copy and rebuilds the system list through addField. Lookups
 * by position run over all fields, or over system fields only with sysLength and getSysField.
 */
package net.gartania.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * 模板绑定的表:别名、表名、业务名称、字段(系统字段即主键)和本次的操作类型
 */
public class TableObject {
	public static final int ACTION_NEW = 0;
	public static final int ACTION_UPDATE = 1;

	private int tableId;
	private String alias;
	private String tableName;
	private String businessName;
	private ArrayList fields = new ArrayList();
	private ArrayList sysFields = new ArrayList();
	private int actionType = ACTION_NEW;

	public TableObject(int tableId, String alias, String tableName, String businessName) {
		this.tableId = tableId;
		this.alias = alias;
		this.tableName = tableName;
		this.businessName = businessName;
	}

	public void addField(TableField field) {
		fields.add(field);
		// The flag is read once at add time; a later setSystemField call does not move the field
		// into or out of sysFields.
		if (field.isSystemField()) sysFields.add(field);
	}

	/**
	 * 表单用的副本:字段另行复制,其引用字段仍为本表的字段
	 */
	public TableObject copy() {
		TableObject t = new TableObject(tableId, alias, tableName, businessName);
		// The new table's actionType starts at ACTION_NEW whatever the source's action type is.
		for (int i = 0; i < fields.size(); i++) t.addField(get(i).copy());
		return t;
	}

	public int getTableId() { return tableId; }
	public String getAlias() { return alias; }
	public String getTableName() { return tableName; }
	public String getBusinessName() { return businessName; }
	public int length() { return fields.size(); }
	public TableField get(int i) { return (TableField) fields.get(i); }
	public int sysLength() { return sysFields.size(); }
	public TableField getSysField(int i) { return (TableField) sysFields.get(i); }
	public Enumeration getAllFields() { return Collections.enumeration(fields); }

	public TableField getFieldByName(String name) {
		for (int i = 0; i < fields.size(); i++) {
			// Linear, case-insensitive match on the column name; the first match wins and null is
			// returned when none matches.
			if (get(i).getFieldName().equalsIgnoreCase(name)) return get(i);
		}
		return null;
	}

	public int getActionType() { return actionType; }
	public void setActionType(int actionType) { this.actionType = actionType; }
}
