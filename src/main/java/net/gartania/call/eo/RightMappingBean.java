/*
 * Plain bean for one permission mapping row, with a getter and setter per column and no logic; int
 * fields start at 0 and String fields at null until set.
 */
package net.gartania.call.eo;

/**
 * 资源的权限映射(RightMappingDefine_sys的一行)
 */
public class RightMappingBean {
	private String guid;
	private String itemId;
	/**
	 * Stored exactly as given; this class applies no bit masking or range check.
	 */
	private int rightBit;
	private int mappingType;
	private String mappingKey;
	private String mappingKey1;

	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public String getItemId() { return itemId; }
	public void setItemId(String itemId) { this.itemId = itemId; }
	public int getRightBit() { return rightBit; }
	public void setRightBit(int rightBit) { this.rightBit = rightBit; }
	public int getMappingType() { return mappingType; }
	public void setMappingType(int mappingType) { this.mappingType = mappingType; }
	public String getMappingKey() { return mappingKey; }
	public void setMappingKey(String mappingKey) { this.mappingKey = mappingKey; }
	public String getMappingKey1() { return mappingKey1; }
	public void setMappingKey1(String mappingKey1) { this.mappingKey1 = mappingKey1; }
}
