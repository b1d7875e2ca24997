package com.torvirix.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.torvirix.common.util.TiLog;

import org.acra.ACRA;

/**
 * Base activity. Subclasses implement the *Safe lifecycle methods, which the matching lifecycle
 * methods call inside a guard that reports an exception to ACRA instead of crashing. It tracks the
 * last created or resumed activity for getCurrentActivity(), and hands the changes of the Facebook
 * session to onFacebookStatusChanged() while the activity is resumed.
 */
public abstract class TiBaseActivity extends FragmentActivity
{
	// Members
	///////////////////////////////////////////////////////////
	protected Context mContext;
	protected String mstrModuleName;
	private long mnTimeCreated;
	private UiLifecycleHelper mFacebookUiHelper;

	/* The activity created or resumed last, until it is destroyed; null while none is. A paused
	 * one stays, so that work finishing meanwhile (a login step) reaches it and waits for its
	 * resume. One being created counts at once: SplashActivity steps its login machine from
	 * onCreateSafe, and the machine acts on the current activity. */
	private static TiBaseActivity sCurrentActivity;

	// Constants
	///////////////////////////////////////////////////////////
	private static final String MODULE_NAME = "TiBaseActivity";
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	private Session.StatusCallback mFacebookStatusCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			onFacebookStatusChanged(session, state, exception);
		}
	};

	public TiBaseActivity(String strModuleName)
	{
		super();
		mstrModuleName = strModuleName;
		mContext = this;
	}

	// Lifecycle
	///////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mnTimeCreated = System.currentTimeMillis();
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onCreate(): ENTER %s", mstrModuleName);

		mFacebookUiHelper = new UiLifecycleHelper(this, mFacebookStatusCallback);
		sCurrentActivity = this;

		try
		{
			this.onCreateSafe(savedInstanceState);
		}
		catch (Exception exception)
		{
			onSafeException("onCreateSafe", exception);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			this.onStartSafe();
		}
		catch (Exception exception)
		{
			onSafeException("onStartSafe", exception);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		sCurrentActivity = this;
		mFacebookUiHelper.onResume();
	}

	/**
	 * Fragments are resumed in FragmentActivity.onPostResume(), so onResumeFragmentsSafe() runs
	 * after them.
	 */
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		try
		{
			this.onResumeFragmentsSafe();
		}
		catch (Exception exception)
		{
			onSafeException("onResumeFragmentsSafe", exception);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mFacebookUiHelper.onPause();

		try
		{
			this.onPauseSafe();
		}
		catch (Exception exception)
		{
			onSafeException("onPauseSafe", exception);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		try
		{
			this.onStopSafe();
		}
		catch (Exception exception)
		{
			onSafeException("onStopSafe", exception);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Another activity may have resumed already; only this one's own entry is cleared.
		if ( sCurrentActivity == this )
			sCurrentActivity = null;
	}

	protected void onCreateSafe(Bundle savedInstanceState)
	{
	}

	protected void onStartSafe()
	{
	}

	protected void onResumeFragmentsSafe()
	{
	}

	protected void onPauseSafe()
	{
	}

	protected void onStopSafe()
	{
	}

	/**
	 * Receives the invocation intent's action and extras. The default does nothing; subclasses
	 * call it from their onCreateSafe once they are ready for the arguments.
	 */
	protected void processInvocationArguments(String strAction, Bundle bundleArguments)
	{
	}

	/**
	 * Called while this activity is resumed, for each state change of the active Facebook session.
	 */
	protected void onFacebookStatusChanged(Session session, SessionState state, Exception exception)
	{
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onFacebookStatusChanged(): %s state=%s", mstrModuleName, state);
	}

	private void onSafeException(String strMethod, Exception exception)
	{
		TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, mstrModuleName + ": exception in " + strMethod, exception);
		ACRA.getErrorReporter().handleSilentException(exception);
	}

	// Public methods
	///////////////////////////////////////////////////////////
	public static TiBaseActivity getCurrentActivity()
	{
		return sCurrentActivity;
	}

	public long getElapsedTimeSinceCreated()
	{
		return System.currentTimeMillis() - mnTimeCreated;
	}

	public void finishNoAnimation()
	{
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Finishes this activity and starts it again with the intent it was started with.
	 */
	public void restartActivity()
	{
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finishNoAnimation();
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Scrolling of the content of a fragment of this activity. The default does nothing.
	 */
	public void onScrollContent(int l, int t, int oldl, int oldt)
	{
	}
}
