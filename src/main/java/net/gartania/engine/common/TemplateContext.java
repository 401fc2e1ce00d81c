/*
 * Holds the state of one template display or submission. The constructor reads the request,
 * through FileUpLoad when it is multipart, and copies the template's editable tables from
 * ObjectCache. It then writes each submitted form value into the matching copied field. Later code
 * reads the tables, sets a list result and passes named variables to the page.
 */
package net.gartania.engine.common;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ListResult;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 * 一次模板显示或提交的上下文:模板、请求、由请求参数填写的表,以及交给页面的变量
 */
public class TemplateContext {
	/** 请求参数:操作类型,0新增,1修改 */
	public static final String ACTION_TYPE = "action_Type";

	private Template template;
	private HttpServletRequest request;
	private FileUpLoad fileUpload;
	private TableObject[] tables;
	private ListResult listResult;
	private HashMap variables = new HashMap();

	/**
	 * 复制模板绑定的表,按模板字段的表单元素名从请求参数填写字段值
	 */
	public TemplateContext(Template template, HttpServletRequest request) {
		this.template = template;
		this.request = request;
		// Multipart parameters are read from the upload wrapper rather than from the raw request.
		if (FileUpLoad.isMultipart(request)) fileUpload = new FileUpLoad(request);
		HttpServletRequest values = fileUpload != null ? fileUpload.getRequest() : request;
		// Copies are made so filled values never touch the cached definitions; if there are no
		// bound tables, tables stays null.
		TableObject[] bound = ObjectCache.getInstance(null, null).getTableObject(template.getTempId(), ObjectCache.TABLE_EDITABLE);
		if (bound == null) return;
		String actionType = values.getParameter(ACTION_TYPE);
		tables = new TableObject[bound.length];
		for (int i = 0; i < bound.length; i++) {
			tables[i] = bound[i].copy();
			// Applied only when action_Type parses as an integer; otherwise each copy keeps its
			// own action type.
			if (StringTools.isInteger(actionType)) tables[i].setActionType(Integer.parseInt(actionType));
		}
		ArrayList names = template.getFieldNames();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			String alias = template.getFieldByName(name).getFieldAlias();
			TableField field = getField(alias);
			String value = values.getParameter(name);
			// A parameter absent from the request leaves the field untouched, so a field still
			// holding null is skipped by UserDataManager.saveTable on update.
			if (field != null && value != null) field.setFieldValue(value);
		}
	}

	/**
	 * 按"表别名.字段名"取字段
	 */
	public TableField getField(String fieldAlias) {
		if (tables == null) return null;
		int pos = fieldAlias.indexOf(".");
		for (int i = 0; i < tables.length; i++) {
			// The first table whose alias matches case-insensitively wins: "news.Title" finds
			// table "NEWS" and asks it for "Title".
			if (tables[i].getAlias().equalsIgnoreCase(fieldAlias.substring(0, pos)))
				return tables[i].getFieldByName(fieldAlias.substring(pos + 1));
		}
		return null;
	}

	public Template getTemplate() { return template; }
	public HttpServletRequest getRequest() { return request; }
	public FileUpLoad getFileUpload() { return fileUpload; }
	/** @return 模板绑定的表,没有时为null */
	public TableObject[] getTables() { return tables; }
	public ListResult getListResult() { return listResult; }
	public void setListResult(ListResult listResult) { this.listResult = listResult; }
	public void put(String key, Object value) { variables.put(key, value); }
	public Object get(String key) { return variables.get(key); }
	public HashMap getVariables() { return variables; }
}
