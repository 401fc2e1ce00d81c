/*
 * An action run with the template context, returning a status code and an error message.
 */
package net.gartania.engine.common;

/**
 * 模板动作:显示模板前或提交模板时执行
 */
public interface I_TemplateAction {
	/**
	 * 返回10时表示动作已保存表单,否则由引擎保存
	 */
	public int execute(TemplateContext context) throws Exception;

	public String getErrorMessage();
}
