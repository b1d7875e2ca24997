/*
 * Routes log messages to logcat and to PersistentLogger. Callers of p pass a bitmask: the PERSIST
 * bit sends the message to PersistentLogger.println with this class's own priority bit, and the
 * LOGCAT bit sends it to android.util.Log after getLogCatPriority maps that bit to a Log priority.
 * p tests only the PERSIST and LOGCAT bits, so level bits set in the mask decide nothing there.
 * The d/e/i/v/w/wtf overloads instead take a boolean for persisting, always write to logcat, and
 * hand Log's own priority constants to PersistentLogger. destroy closes PersistentLogger.
 */
package com.torvirix.common.util;

import android.text.TextUtils;
import android.util.Log;

public class TiLog
{
	/**
	 * Upper bound on the characters kept by getMessageExcerpt.
	 */
	private static final int MESSAGE_EXCERPT_LENGTH = 80;

	/**
	 * Each priority bit is one-hot, so bits can be OR-ed into a mask and also passed singly as
	 * nPriority to p.
	 */
	public static final int V		= 0x01;
	public static final int D		= 0x02;
	public static final int I		= 0x04;
	public static final int W		= 0x08;
	public static final int E		= 0x10;
	public static final int A		= 0x20;
	public static final int LOGCAT	= 0x40;
	public static final int PERSIST	= 0x80;

	/**
	 * Presets built from the bits. For example, BITMASK_PERSIST_ALL_EXCEPT_VERBOSE has PERSIST but
	 * not LOGCAT, so p called with it writes only to PersistentLogger.
	 */
	public static final int BITMASK_ALL_OFF						= 0x00;
	public static final int BITMASK_LOG_ALL						= V | D | I | W | E | A | LOGCAT;																		// 0x7F
	public static final int BITMASK_LOG_ALL_EXCEPT_VERBOSE		= BITMASK_LOG_ALL & ~V;																							// 0x7E
	public static final int BITMASK_LOG_AND_PERSIST_ALL			= V | D | I | W | E | A | LOGCAT | PERSIST;													// 0xFF
	public static final int BITMASK_LOG_AND_PERSIST_ALL_EXCEPT_VERBOSE = BITMASK_LOG_AND_PERSIST_ALL & ~V;																		// 0xFE
	public static final int BITMASK_PERSIST_ALL_EXCEPT_VERBOSE	= D | I | W | E | A | PERSIST;																							// 0xBE

	public static final boolean PERSIST_MASTER_TOGGLE		= true;

	/**
	 * Maps a single priority bit to the matching android.util.Log constant; a combined value such
	 * as V|D matches no case and yields 0.
	 */
	private static int getLogCatPriority(int nPriority)
	{
		int nRetVal;

		switch (nPriority)
		{
			case V:
			{
				nRetVal = Log.VERBOSE;
				break;
			}
			case D:
			{
				nRetVal = Log.DEBUG;
				break;
			}
			case I:
			{
				nRetVal = Log.INFO;
				break;
			}
			case W:
			{
				nRetVal = Log.WARN;
				break;
			}
			case E:
			{
				nRetVal = Log.ERROR;
				break;
			}
			case A:
			{
				nRetVal = Log.ASSERT;
				break;
			}
			default:
			{
				nRetVal = 0;
				break;
			}
		}

		return (nRetVal);
	}

	/**
	 * A null or empty message gives "", so callers can format the result without null checks. A
	 * 200-character URL yields its first 80 characters; a 30-character string is returned whole.
	 */
	public static String getMessageExcerpt(String strMessage)
	{
		String strRetVal;

		if (TextUtils.isEmpty(strMessage))
		{
			strRetVal = "";
		}
		else
		{
			strRetVal = strMessage.substring(0, Math.min(strMessage.length(), MESSAGE_EXCERPT_LENGTH));
		}

		return (strRetVal);
	}

	public static void p(int nLoggingBitmask, int nPriority, String strModuleName, String strFormat, Object... args)
	{
		int nLogCatPriority;
		String strMessage;

		// Formatting runs before the bit checks, so it happens, and can throw for a bad format,
		// even when neither PERSIST nor LOGCAT is set.
		strMessage = String.format(strFormat, args);

		if ((nLoggingBitmask & PERSIST) != 0)
		{
			PersistentLogger.println(nPriority, strModuleName, strMessage);
		}

		if ((nLoggingBitmask & LOGCAT) != 0)
		{
			nLogCatPriority = getLogCatPriority(nPriority);
			Log.println(nLogCatPriority, strModuleName, strMessage);
		}
	}

	public static void p(int nLoggingBitmask, int nPriority, String strModuleName, String strMessage, Throwable exception)
	{
		int nLogCatPriority;
		String strFormattedMessage;

		// The stack trace text follows the message after a newline, so both sinks receive one
		// combined entry.
		strFormattedMessage = strMessage + '\n' + Log.getStackTraceString(exception);

		if ((nLoggingBitmask & PERSIST) != 0)
		{
			PersistentLogger.println(nPriority, strModuleName, strFormattedMessage);
		}

		if ((nLoggingBitmask & LOGCAT) != 0)
		{
			nLogCatPriority = getLogCatPriority(nPriority);
			Log.println(nLogCatPriority, strModuleName, strFormattedMessage);
		}
	}

	/**
	 * No formatting is applied, so a '%' in strMessage passes through unchanged.
	 */
	public static void p(int nLoggingBitmask, int nPriority, String strModuleName, String strMessage)
	{
		int nLogCatPriority;

		if ((nLoggingBitmask & PERSIST) != 0)
		{
			PersistentLogger.println(nPriority, strModuleName, strMessage);
		}

		if ((nLoggingBitmask & LOGCAT) != 0)
		{
			nLogCatPriority = getLogCatPriority(nPriority);
			Log.println(nLogCatPriority, strModuleName, strMessage);
		}
	}

	/**
	 * Each shorthand writer persists at the matching Log constant when bPersist is true, then
	 * returns the value of the corresponding Log call.
	 */
	private static int d(String strModuleName, boolean bPersist, String strMessage)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.DEBUG, strModuleName, strMessage);
		}

		return (Log.d(strModuleName, strMessage));
	}

	/**
	 * Unlike p, the throwable is passed separately to both sinks instead of being merged into the
	 * message.
	 */
	private static int d(String strModuleName, boolean bPersist, String strMessage, Throwable exception)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.DEBUG, strModuleName, strMessage, exception);
		}

		return (Log.d(strModuleName, strMessage, exception));
	}

	private static int d(String strModuleName, boolean bPersist, String strFormat, Object... args)
	{
		int nRetVal;
		String strMessage;

		strMessage = String.format(strFormat, args);

		if (bPersist)
		{
			PersistentLogger.println(Log.DEBUG, strModuleName, strMessage);
		}

		nRetVal = (Log.d(strModuleName, strMessage));

		return (nRetVal);
	}

	/**
	 * The only public shorthand writer; the other d/e/i/v/w/wtf overloads are private to this
	 * class.
	 */
	public static int e(String strModuleName, boolean bPersist, String strMessage)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.ERROR, strModuleName, strMessage);
		}

		return (Log.e(strModuleName, strMessage));
	}

	private static int e(String strModuleName, boolean bPersist, String strMessage, Throwable exception)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.ERROR, strModuleName, strMessage, exception);
		}

		return (Log.e(strModuleName, strMessage, exception));
	}

	private static int e(String strModuleName, boolean bPersist, String strFormat, Object... args)
	{
		int nRetVal;
		String strMessage;

		strMessage = String.format(strFormat, args);

		if (bPersist)
		{
			PersistentLogger.println(Log.ERROR, strModuleName, strMessage);
		}

		nRetVal = (Log.e(strModuleName, strMessage));

		return (nRetVal);
	}

	private static int i(String strModuleName, boolean bPersist, String strMessage)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.INFO, strModuleName, strMessage);
		}

		return (Log.i(strModuleName, strMessage));
	}

	private static int i(String strModuleName, boolean bPersist, String strMessage, Throwable exception)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.INFO, strModuleName, strMessage, exception);
		}

		return (Log.i(strModuleName, strMessage, exception));
	}

	private static int i(String strModuleName, boolean bPersist, String strFormat, Object... args)
	{
		int nRetVal;
		String strMessage;

		strMessage = String.format(strFormat, args);

		if (bPersist)
		{
			PersistentLogger.println(Log.INFO, strModuleName, strMessage);
		}

		nRetVal = (Log.i(strModuleName, strMessage));

		return (nRetVal);
	}

	private static int v(String strModuleName, boolean bPersist, String strMessage)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.VERBOSE, strModuleName, strMessage);
		}

		return (Log.v(strModuleName, strMessage));
	}

	private static int v(String strModuleName, boolean bPersist, String strMessage, Throwable exception)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.VERBOSE, strModuleName, strMessage, exception);
		}

		return (Log.v(strModuleName, strMessage, exception));
	}

	private static int v(String strModuleName, boolean bPersist, String strFormat, Object... args)
	{
		int nRetVal;
		String strMessage;

		strMessage = String.format(strFormat, args);

		if (bPersist)
		{
			PersistentLogger.println(Log.VERBOSE, strModuleName, strMessage);
		}

		nRetVal = (Log.v(strModuleName, strMessage));

		return (nRetVal);
	}

	private static int w(String strModuleName, boolean bPersist, String strMessage)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.WARN, strModuleName, strMessage);
		}

		return (Log.w(strModuleName, strMessage));
	}

	private static int w(String strModuleName, boolean bPersist, String strMessage, Throwable exception)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.WARN, strModuleName, strMessage, exception);
		}

		return (Log.w(strModuleName, strMessage, exception));
	}

	private static int w(String strModuleName, boolean bPersist, String strFormat, Object... args)
	{
		int nRetVal;
		String strMessage;

		strMessage = String.format(strFormat, args);

		if (bPersist)
		{
			PersistentLogger.println(Log.WARN, strModuleName, strMessage);
		}

		nRetVal = (Log.w(strModuleName, strMessage));

		return (nRetVal);
	}

	/**
	 * wtf entries are persisted at Log.ASSERT, the same level getLogCatPriority gives the A bit.
	 */
	private static int wtf(String strModuleName, boolean bPersist, String strMessage)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.ASSERT, strModuleName, strMessage);
		}

		return (Log.wtf(strModuleName, strMessage));
	}

	private static int wtf(String strModuleName, boolean bPersist, String strMessage, Throwable exception)
	{
		if (bPersist)
		{
			PersistentLogger.println(Log.ASSERT, strModuleName, strMessage, exception);
		}

		return (Log.wtf(strModuleName, strMessage, exception));
	}

	private static int wtf(String strModuleName, boolean bPersist, String strFormat, Object... args)
	{
		int nRetVal;
		String strMessage;

		strMessage = String.format(strFormat, args);

		if (bPersist)
		{
			PersistentLogger.println(Log.ASSERT, strModuleName, strMessage);
		}

		nRetVal = (Log.wtf(strModuleName, strMessage));

		return (nRetVal);
	}

	public static void destroy()
	{
		PersistentLogger.close();
	}
}
