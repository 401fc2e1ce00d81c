/*
 * Random identifier rendered as text.
 */
package net.sylaria.util;

import java.util.UUID;

/**
 * 32位十六进制的唯一标识
 */
public class GUID {
	/**
	 * A 36-character UUID minus its four hyphens leaves 32 uppercase hex digits, fixed when the
	 * object is created.
	 */
	private final String value = UUID.randomUUID().toString().replace("-", "").toUpperCase();

	@Override
	public String toString() {
		return value;
	}
}
