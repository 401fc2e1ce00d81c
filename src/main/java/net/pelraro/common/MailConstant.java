/*
 * Shared constants for writing mail: the CRLF line break, and English weekday and month
 * abbreviations, with month names indexed from zero for January.
 */
package net.pelraro.common;

/**
 * 邮件格式中的常量
 */
public interface MailConstant {
	public static final byte[] CRLF = { '\r', '\n' };
	/** Date头中的星期,以星期日开始 */
	public static final String[] WEEKS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	public static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
}
