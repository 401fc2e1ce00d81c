/*
 * Models one column of a template-bound table together with the value submitted for it in a form.
 * The type codes are distinct powers of two, and toFieldType maps a column type string to one of
 * them. copy makes a shallow clone for each form; the clone's referField still points at the
 * original cached field, because referField is set to this only at construction.
 */
package net.gartania.engine;

import net.gartania.engine.common.I_Field;

/**
 * 模板绑定的表中的字段及其在当前表单中的值
 */
public class TableField implements I_Field, Cloneable {
	/**
	 * Each code is a separate bit (128 is skipped), so sets of types can be tested with bitwise
	 * masks.
	 */
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_DATE = 4;
	public static final int TYPE_DATETIME = 8;
	public static final int TYPE_TEXT = 16;
	public static final int TYPE_FLOAT = 32;
	public static final int TYPE_BLOB = 64;
	public static final int TYPE_LONG = 256;

	private String fieldName;
	private int fieldType;
	private String fieldValue;
	/** 0为已删除(或尚未建到表中) */
	private int status = 1;
	private boolean systemField;
	private String addRule;
	/** 别名.字段名 */
	private String fieldAlias;
	private String tableName;
	private String cnName;
	private int maxIdValue;
	/** 缓存中的原字段,新编号在其上计数 */
	private TableField referField = this;

	public TableField(String fieldName, int fieldType) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
	}

	/**
	 * 定义表中的字段类型(如VARCHAR(50)、INT(11)、longdate、blob)对应的类型编码
	 */
	public static int toFieldType(String type) {
		String t = type == null ? "" : type.toLowerCase();
		if (t.startsWith("varchar") || t.startsWith("char")) {
			int pos = t.indexOf("(");
			// A length over 255 counts as text: varchar(500) gives TYPE_TEXT, while varchar(50) or
			// a bare varchar gives TYPE_STRING.
			return pos > 0 && Integer.parseInt(t.substring(pos + 1, t.indexOf(")"))) > 255 ? TYPE_TEXT : TYPE_STRING;
		}
		if (t.startsWith("bigint")) return TYPE_LONG;
		if (t.startsWith("int")) return TYPE_INTEGER;
		if (t.indexOf("text") != -1) return TYPE_TEXT;
		if (t.indexOf("blob") != -1) return TYPE_BLOB;
		if (t.startsWith("float") || t.startsWith("double")) return TYPE_FLOAT;
		// Tested before the date prefix check below, which "datetime" would also match.
		if (t.equals("longdate") || t.startsWith("datetime")) return TYPE_DATETIME;
		if (t.startsWith("date")) return TYPE_DATE;
		// Anything unrecognised, including a null type, falls back to TYPE_STRING.
		return TYPE_STRING;
	}

	public TableField copy() {
		try {
			// Object.clone copies every field shallowly, so the copy shares its value strings and
			// its referField with the source.
			return (TableField) clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	public String getFieldName() { return fieldName; }
	public int getFieldType() { return fieldType; }
	public String getFieldValue() { return fieldValue; }
	public void setFieldValue(String fieldValue) { this.fieldValue = fieldValue; }

	public boolean isEmptyValue() {
		// An empty string counts as empty, but a value made only of spaces does not.
		return fieldValue == null || fieldValue.length() == 0;
	}

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public boolean isSystemField() { return systemField; }
	public void setSystemField(boolean systemField) { this.systemField = systemField; }
	public String getAddRule() { return addRule; }
	public void setAddRule(String addRule) { this.addRule = addRule; }
	public String getFieldAlias() { return fieldAlias; }
	public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public String getCnName() { return cnName; }
	public void setCnName(String cnName) { this.cnName = cnName; }
	public TableField getReferField() { return referField; }
	public int getMaxIdValue() { return maxIdValue; }
	public void setMaxIdValue(int maxIdValue) { this.maxIdValue = maxIdValue; }
}
