/*
 * Holds one form template: ids, data source config name and action class names, plus variables,
 * form fields and components filled after construction. Fields are keyed by lower-cased form
 * element name so lookups ignore case, while component ids are kept as given. Both maps keep
 * insertion order, which sets the order TemplateEngine renders components and form inputs in.
 */
package net.gartania.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 表单模板(TemplateDefine_sys的一行)及其字段和组件
 */
public class Template {
	private int tempId;
	private String tempName;
	/** 数据源配置文件名,缺省为configuration.xml */
	private String tempConfig;
	/** 提交时执行的模板动作类 */
	private String actionClass;
	/** 显示前执行的模板动作类 */
	private String showActionClass;
	private HashMap variables = new HashMap();
	/** 表单元素名(小写) -> 字段,字段别名为"表别名.字段名" */
	private LinkedHashMap fields = new LinkedHashMap();
	private LinkedHashMap components = new LinkedHashMap();

	public Template(int tempId, String tempName, String tempConfig, String actionClass, String showActionClass) {
		this.tempId = tempId;
		this.tempName = tempName;
		// A null or whitespace-only value is replaced, so getTempConfig never returns null.
		this.tempConfig = tempConfig == null || tempConfig.trim().length() == 0 ? "configuration.xml" : tempConfig;
		this.actionClass = actionClass;
		this.showActionClass = showActionClass;
	}

	/**
	 * 模板变量,每行一个"名称=值"
	 */
	public void setVariables(String lines) {
		if (lines == null) return;
		// Accepts \n or \r\n line ends. For "title = Home" the key is "title" and the value
		// "Home"; lines without "=" or starting with "=" are skipped, and a later duplicate name
		// overwrites the earlier one.
		String[] items = lines.split("\r?\n");
		for (int i = 0; i < items.length; i++) {
			int pos = items[i].indexOf("=");
			if (pos > 0) variables.put(items[i].substring(0, pos).trim(), items[i].substring(pos + 1).trim());
		}
	}

	public void addField(String formCtrlName, TableField field) {
		fields.put(formCtrlName.toLowerCase(), field);
	}

	public void addComponent(String id, ComponentData component) {
		components.put(id, component);
	}

	public int getTempId() { return tempId; }
	public String getTempName() { return tempName; }
	public String getTempConfig() { return tempConfig; }
	public String getActionClass() { return actionClass; }
	public String getShowActionClass() { return showActionClass; }
	public String getVariable(String name) { return (String) variables.get(name); }

	/**
	 * 按表单元素名取字段
	 */
	public TableField getFieldByName(String name) {
		return name == null ? null : (TableField) fields.get(name.toLowerCase());
	}

	/**
	 * 表单元素名(小写)
	 */
	public ArrayList getFieldNames() { return new ArrayList(fields.keySet()); }

	public java.util.Enumeration getComponentIds() { return Collections.enumeration(components.keySet()); }
	public ComponentData getComponent(String id) { return (ComponentData) components.get(id); }
}
