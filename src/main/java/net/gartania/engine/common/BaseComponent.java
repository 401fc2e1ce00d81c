/*
 * Base for template components. init sets the connection, element name and context, parses the
 * attribute string, and then lets the subclass read it through doInitAttribute. Every output
 * method defaults to an empty string and doPost does nothing, so a subclass overrides only what it
 * needs.
 */
package net.gartania.engine.common;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ComponentData;
import net.gartania.engine.control.io.ComponentParser;

/**
 * 模板组件的基类。显示模板时依次调用getTopHtml、doView、getTailHtml,脚本取自getOtherScriptCode和
 * getValidScriptCode;提交模板时调用doPost
 */
public abstract class BaseComponent {
	/** 模板数据源的连接 */
	protected Connection conn;
	/** 组件在页面上的元素名 */
	protected String name;
	/** 组件的属性(小写属性名 -> 值) */
	protected Map parameterValues;
	/**
	 * The context of the template display or submission this component belongs to.
	 */
	protected TemplateContext templatePara;

	/**
	 * 按模板上的组件数据初始化组件
	 */
	public void init(ComponentData data, TemplateContext context, Connection conn) throws Exception {
		this.conn = conn;
		this.name = data.getHtmlElement();
		this.templatePara = context;
		// Parsed before doInitAttribute runs, so getAttribute already works inside it.
		this.parameterValues = new ComponentParser().parseAttribute(data.getAttr());
		doInitAttribute(data.getAttr());
	}

	/**
	 * @return 属性值,没有该属性时为""
	 */
	public String getAttribute(String attrName) {
		// Lower-cased to match the lower-case keys from ComponentParser, so "listId" and "LISTID"
		// find the same value.
		Object value = parameterValues == null ? null : parameterValues.get(attrName.toLowerCase());
		return value == null ? "" : value.toString();
	}

	/**
	 * Receives the raw attribute string as stored on the component.
	 */
	protected abstract void doInitAttribute(String attrs) throws Exception;

	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		return "";
	}

	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
	}

	public String getTopHtml() {
		return "";
	}

	public String getTailHtml() {
		return "";
	}

	public String getOtherScriptCode() {
		return "";
	}

	/**
	 * 表单提交前的验证脚本(函数体)
	 */
	public String getValidScriptCode() {
		return "";
	}
}
