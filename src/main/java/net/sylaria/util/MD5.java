/*
 * Hashes a string to MD5 and returns the digest as hex text.
 */
package net.sylaria.util;

import java.security.MessageDigest;

/**
 * MD5摘要
 */
public class MD5 {
	/**
	 * @return 字符串UTF-8字节的MD5摘要,小写十六进制
	 */
	public String getMD5ofStr(String value) {
		try {
			// Any failure, including a null value, is rethrown as an unchecked exception.
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking turns the signed byte into the range 0 to 255, so -1 becomes 255 and
				// prints "ff"; the 16 digest bytes give 32 characters.
				buf.append(String.format("%02x", digest[i] & 0xFF));
			}
			return buf.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
