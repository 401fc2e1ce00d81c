/*
 * Carries what an HTML unit needs to display menu nodes. The start node and request values are
 * fixed at construction; the connection, template context and encoding stay null until their
 * setters are called.
 */
package net.gartania.engine.node.context;

import java.sql.Connection;

import net.gartania.engine.common.ItemNode;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_ValuesObject;

/**
 * HTML单元显示栏目时的环境:起始节点、请求参数、连接、模板上下文和编码
 */
public class ItemContext {
	private ItemNode topNode;
	private I_ValuesObject request;
	private Connection connection;
	private TemplateContext templatePara;
	private String encoding;

	public ItemContext(ItemNode topNode, I_ValuesObject request) {
		this.topNode = topNode;
		this.request = request;
	}

	public ItemNode getTopNode() { return topNode; }
	public I_ValuesObject getRequest() { return request; }
	public Connection getConnection() { return connection; }
	public void setConnection(Connection connection) { this.connection = connection; }
	public TemplateContext getTemplatePara() { return templatePara; }
	public void setTemplatePara(TemplateContext templatePara) { this.templatePara = templatePara; }
	public String getEncoding() { return encoding; }
	public void setEncoding(String encoding) { this.encoding = encoding; }
}
