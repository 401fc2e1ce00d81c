/*
 * A field exposing its name, numeric type code and current value as text.
 */
package net.gartania.engine.common;

/**
 * 字段:名称、类型编码(1、256整数,2字符,16文本,64大对象)和当前值
 */
public interface I_Field {
	public String getFieldName();

	public int getFieldType();

	public String getFieldValue();
}
