/*
 * Chooses which row of the license messages matches the configured language.
 */
package net.sylaria.common;

import net.sylaria.util.Configuration;

/**
 * 按配置的语言给出的提示信息
 */
public class LanguageInfo {
	/**
	 * 序列号提示:[语言][0 无序列号,1 签名错误,2 已过期,3 地址或密码不符]
	 */
	public static final String[][] LICENSE = {
			{ "没有找到软件序列号", "软件序列号签名无效", "软件序列号已经过期", "软件序列号的地址或密码不正确" },
			{ "No license found", "The license signature is invalid", "The license has expired",
					"The license address or password is wrong" } };

	/**
	 * 简体中文(zh_cn)为0,其他语言为1
	 */
	public static int getIndex() {
		// The comparison ignores case, and a null language yields 1; for example,
		// LICENSE[getIndex()][2] gives the expired-license text.
		return "zh_cn".equalsIgnoreCase(Configuration.getInstance().getLanguage()) ? 0 : 1;
	}
}
