/*
 * Names the application attribute under which mail-sending settings are cached. It also lets
 * callers drop that cache, so the next reader loads the settings again.
 */
package net.pelraro.smtp.client;

import javax.servlet.ServletContext;

/**
 * 发送邮件的设置,按应用缓存在应用属性中
 */
public class SendMailContent {
	/** 缓存发送设置的应用属性名 */
	public static final String CONFIGURATION = SendMailContent.class.getName() + ".configuration";

	/**
	 * 丢弃缓存的发送设置,全局设置改变后重新读取
	 */
	public static void removeConfiguration(ServletContext application) {
		application.removeAttribute(CONFIGURATION);
	}
}
