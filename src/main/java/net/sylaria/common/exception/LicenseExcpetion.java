/*
 * Checked exception carrying the message of a failed license check.
 */
package net.sylaria.common.exception;

/**
 * 序列号验证失败时抛出的异常
 */
public class LicenseExcpetion extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseExcpetion(String message) {
		super(message);
	}
}
