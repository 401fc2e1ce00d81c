/*
 * Plain bean for one field definition of a user table; TableManager fills it from and writes it to
 * usertablefield_sys.
 */
package net.zalrovia.eo.dbtable;

/**
 * 自定义表字段的定义(usertablefield_sys的一行)
 */
public class FieldDefine {
	private int id;
	/** 数据库中的字段名 */
	private String eglFieldName;
	/**
	 * Display name; importTableDefine sets it to the column name.
	 */
	private String cnFieldName;
	/**
	 * Id of the TableDefine that owns this field.
	 */
	private int tableId;
	/** 字段类型,如VARCHAR(50)、INT(11)、longdate、blob */
	private String fieldType;
	/**
	 * The empty-string defaults here and below match how searchFieldsByTableId turns database
	 * nulls into empty strings.
	 */
	private String checkString = "";
	/** "1"为系统字段(主键) */
	private String isSysField = "0";
	/** 添加规则,也是建表时的缺省值 */
	private String addRule = "";
	/**
	 * Passed together with the type to getFieldType to build the stored database type.
	 */
	private int fieldLength;
	/** 0为不允许空 */
	private int isMayNull = 1;
	private String codeItem = "";
	/**
	 * Sort key for field lists; ties are broken by Id when the fields are read back.
	 */
	private int displayOrder;
	/** 1为已建到表中 */
	private int state;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getEglFieldName() { return eglFieldName; }
	public void setEglFieldName(String eglFieldName) { this.eglFieldName = eglFieldName; }
	public String getCnFieldName() { return cnFieldName; }
	public void setCnFieldName(String cnFieldName) { this.cnFieldName = cnFieldName; }
	public int getTableId() { return tableId; }
	public void setTableId(int tableId) { this.tableId = tableId; }
	public String getFieldType() { return fieldType; }
	public void setFieldType(String fieldType) { this.fieldType = fieldType; }
	public String getCheckString() { return checkString; }
	public void setCheckString(String checkString) { this.checkString = checkString; }
	public String getIsSysField() { return isSysField; }
	public void setIsSysField(String isSysField) { this.isSysField = isSysField; }
	public String getAddRule() { return addRule; }
	public void setAddRule(String addRule) { this.addRule = addRule; }
	public int getFieldLength() { return fieldLength; }
	public void setFieldLength(int fieldLength) { this.fieldLength = fieldLength; }
	public int getIsMayNull() { return isMayNull; }
	public void setIsMayNull(int isMayNull) { this.isMayNull = isMayNull; }
	public String getCodeItem() { return codeItem; }
	public void setCodeItem(String codeItem) { this.codeItem = codeItem; }
	public int getDisplayOrder() { return displayOrder; }
	public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
}
