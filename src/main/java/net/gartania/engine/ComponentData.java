/*
 * Immutable holder for one template component: the implementation class name that TemplateEngine
 * loads by reflection, plus element name, tag content and attribute text that reach the component
 * through init.
 */
package net.gartania.engine;

/**
 * 模板上的组件:实现类名、页面元素名、标签内容和属性串
 */
public class ComponentData {
	private String className;
	private String htmlElement;
	private String tagData;
	private String attr;

	public ComponentData(String className, String htmlElement, String tagData, String attr) {
		this.className = className;
		this.htmlElement = htmlElement;
		this.tagData = tagData;
		this.attr = attr;
	}

	public String getClassName() { return className; }
	public String getHtmlElement() { return htmlElement; }
	public String getTagData() { return tagData; }
	public String getAttr() { return attr; }
}
