package com.torvirix.common;

import android.app.Application;
import android.content.Context;

import com.torvirix.common.util.TiLog;

/**
 * Base application. It keeps the running instance and its application context in statics, so
 * code without a context at hand can reach them, and calls onCreateFirstTime() once per process.
 */
public class TiBaseApplication extends Application
{
	// Members
	///////////////////////////////////////////////////////////
	private static TiBaseApplication sInstance;
	private static Context sApplicationContext;
	private static boolean sbCreatedOnce;

	// Constants
	///////////////////////////////////////////////////////////
	private static final String MODULE_NAME = "TiBaseApplication";
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set before anything else runs, so the subclass's onCreate and onCreateFirstTime can
		// already use the statics.
		sInstance = this;
		sApplicationContext = getApplicationContext();

		if ( !sbCreatedOnce )
		{
			sbCreatedOnce = true;
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onCreate(): first creation of %s", this.getClass().getSimpleName());
			this.onCreateFirstTime();
		}
	}

	/**
	 * Called from onCreate() the first time an application is created in this process. The
	 * default does nothing.
	 */
	protected void onCreateFirstTime()
	{
	}

	public static TiBaseApplication getInstance()
	{
		return sInstance;
	}

	public static Context getApplicationContextStatic()
	{
		return sApplicationContext;
	}
}
