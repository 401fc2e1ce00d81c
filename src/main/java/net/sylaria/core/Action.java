/*
 * Base class for request handlers. doPerform applies the login check and then hands control to the
 * subclass's perform, whose return value names the next page. The other properties are
 * configuration set through the setters and are only stored here; doPerform reads just
 * requireLogon and logonScreen.
 */
package net.sylaria.core;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 一个用户操作(*.pfm请求)的处理,由actionmap.xml配置。子类在perform中处理请求并返回下一个页面
 */
public abstract class Action {
	private String name;
	private boolean requireLogon;
	private String resId;
	private int rightBit;
	private boolean transaction;
	/**
	 * Defaults to the manager's relogin page, so an action that needs login sends the user there
	 * unless configured otherwise.
	 */
	private String logonScreen = ActionManager.DEFAULT_RELOGIN_PAGE;

	/**
	 * 需要登录而会话中没有登录用户(user_Info)时返回登录页面,否则执行perform
	 * @return 下一个页面(screenmap.xml中的标识、.jsp或.pfm地址),null表示没有页面
	 */
	public String doPerform(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Login is judged only by whether the user_Info session attribute is present. getSession()
		// creates a session when none exists yet.
		if (requireLogon && request.getSession().getAttribute("user_Info") == null) {
			return logonScreen;
		}
		return perform(application, request, response);
	}

	protected abstract String perform(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isRequireLogon() { return requireLogon; }
	public void setRequireLogon(boolean requireLogon) { this.requireLogon = requireLogon; }
	public String getResId() { return resId; }
	public void setResId(String resId) { this.resId = resId; }
	public int getRightBit() { return rightBit; }
	public void setRightBit(int rightBit) { this.rightBit = rightBit; }
	public boolean isTransaction() { return transaction; }
	public void setTransaction(boolean transaction) { this.transaction = transaction; }
	public String getLogonScreen() { return logonScreen; }
	public void setLogonScreen(String logonScreen) { this.logonScreen = logonScreen; }
}
