/*
 * Pairs a list column's fixed definition, with id, alias and type code all set by the constructor,
 * with a value that is the only mutable part and stays null until setListFieldValue is called.
 */
package net.gartania.engine;

/**
 * 数据列表的字段(ListItemDefine_sys的一行)及其在结果行中的值
 */
public class ListField {
	private int listFieldId;
	private String fieldAlias;
	private int fieldType;
	private String listFieldValue;

	public ListField(int listFieldId, String fieldAlias, int fieldType) {
		this.listFieldId = listFieldId;
		this.fieldAlias = fieldAlias;
		this.fieldType = fieldType;
	}

	public int getListFieldId() { return listFieldId; }
	public String getFieldAlias() { return fieldAlias; }
	public int getFieldType() { return fieldType; }
	public String getListFieldValue() { return listFieldValue; }
	public void setListFieldValue(String listFieldValue) { this.listFieldValue = listFieldValue; }
}
