/*
 * Six named constants, each a three-byte array, shared by any class that implements or references
 * this interface.
 */
package net.pelraro;

public abstract interface StateCode
{
	public static final byte[] CONN_OK =
	{ 50, 50, 48 };

	public static final byte[] SEND_OK =
	{ 50, 53, 48 };

	public static final byte[] SEND_DATA =
	{ 51, 53, 52 };

	public static final byte[] INPUT_DATA =
	{ 51, 51, 52 };

	public static final byte[] QUIT =
	{ 50, 50, 49 };

	public static final byte[] FAIL =
	{ 53, 48, 48 };
}
