package com.torvirix.common.http;

/**
 * Base64 of the standard alphabet, as text on one line; android.util.Base64 does the work.
 */
public class Base64
{
	public static String encodeBytes(byte[] arSource)
	{
		return android.util.Base64.encodeToString(arSource, android.util.Base64.NO_WRAP);
	}

	/**
	 * Line breaks and other white space in the input are skipped.
	 *
	 * @throws IllegalArgumentException When the input is not valid Base64.
	 */
	public static byte[] decode(byte[] arSource)
	{
		return android.util.Base64.decode(arSource, android.util.Base64.DEFAULT);
	}
}
