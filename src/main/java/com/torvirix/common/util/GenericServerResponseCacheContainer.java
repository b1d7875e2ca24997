/*
 * Routes in-app notices about a ServerResponseCache to a listener that cares about that one cache.
 * The static broadcast methods tag an updated or error Intent with an id derived from the cache
 * object plus a response id. An instance built for the same cache object and registered by
 * onCreate compares that tag with its own. On a match it calls the corresponding
 * OnCachedResponseUpdate method. onDestroy unregisters what onCreate registered.
 */
package com.torvirix.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torvirix.apprec.model.ServerResponseCache;

/**
 * Listens to ServerResponseCache broadcasts with a proper extra bundle and
 * forwards those of the given cache to an OnCachedResponseUpdate.
 *
 */
public class GenericServerResponseCacheContainer
{
	private final static String MODULE_NAME = "GenericServerResponseCacheContainer";
	private final static int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	public static final String BUNDLE_KEY_RESPONSE_CACHE_ID = "response_cache_id";
	public static final String BUNDLE_KEY_RESPONSE_ID = "response_id";
	public static final String ACTION_RESPONSE_UPDATED = "com.torvirix.apprec.RESPONSE_UPDATED";
	public static final String ACTION_RESPONSE_ERROR = "com.torvirix.apprec.RESPONSE_ERROR";
	/**
	 * Computed once in the constructor from the cache object, so it is never null.
	 */
	private String mstrResponseCahceId;
	private OnCachedResponseUpdate mOnCachedResponseUpdate;
	private LocalBroadcastManager mLocalBroadcastManager;

	private TiBroadcastReceiver mBroadcastReceiver =
		new TiBroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			super.onReceive(context, intent);
			String strAction = intent.getAction();
			String strResponseCacheId = null;
			// Stays -1 when the broadcast has no extras or lacks the response id extra.
			int nResponseId = -1;
			Bundle bundleExtras = intent.getExtras();
			if (bundleExtras != null)
			{
				strResponseCacheId =
					bundleExtras.getString(BUNDLE_KEY_RESPONSE_CACHE_ID);
				nResponseId =
					bundleExtras.getInt(BUNDLE_KEY_RESPONSE_ID, -1);
			}
			// TextUtils.equals treats two nulls as equal, but the own id is never null, so a
			// broadcast without a cache id extra is dropped here.
			if (TextUtils.equals(mstrResponseCahceId, strResponseCacheId) && mOnCachedResponseUpdate != null)
			{
				if (ACTION_RESPONSE_UPDATED.equals(strAction))
				{
					mOnCachedResponseUpdate.onResponseUpdated(
						strResponseCacheId, nResponseId);
				}
				else if (ACTION_RESPONSE_ERROR.equals(strAction))
				{
					mOnCachedResponseUpdate.onResponseError(
						strResponseCacheId, nResponseId);
				}
			}
		}
	};

	/**
	 * src must be non-null, because its class is read to build the id.
	 */
	public GenericServerResponseCacheContainer(ServerResponseCache src, OnCachedResponseUpdate cr)
	{
		mstrResponseCahceId = getResponseCacheId(src);
		mOnCachedResponseUpdate = cr;
	}//GenericServerResponseCacheContainer()

	private static String getResponseCacheId(ServerResponseCache src)
	{
		return String.format("%s@%x", src.getClass().getName(),
			System.identityHashCode(src));
	}//getResponseCacheId()

	public static void broadcastResponseUpdated(Context context,
		ServerResponseCache src, int nResponseId)
	{
		Intent intent = new Intent(ACTION_RESPONSE_UPDATED);
		intent.putExtra(BUNDLE_KEY_RESPONSE_CACHE_ID,
			getResponseCacheId(src));
		intent.putExtra(BUNDLE_KEY_RESPONSE_ID, nResponseId);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(intent);
	}//broadcastResponseUpdated()

	public static void broadcastResponseError(
		Context context, ServerResponseCache src, int nResponseId)
	{
		Intent intent = new Intent(ACTION_RESPONSE_ERROR);
		intent.putExtra(BUNDLE_KEY_RESPONSE_CACHE_ID,
			getResponseCacheId(src));
		intent.putExtra(BUNDLE_KEY_RESPONSE_ID, nResponseId);
		LocalBroadcastManager lbm =
			LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(intent);
	}//broadcastResponseError()

	public void onCreate(Context context)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_RESPONSE_UPDATED);
		filter.addAction(ACTION_RESPONSE_ERROR);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
	}//onCreate()

	/**
	 * Clearing the manager turns a repeated call into a no-op.
	 */
	public void onDestroy(Context context)
	{
		if (mLocalBroadcastManager != null)
		{
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
			mLocalBroadcastManager = null;
		}
	}//onDestroy()

	public interface OnCachedResponseUpdate
	{
		void onResponseUpdated(String strResponseCacheId, int nResponseId);
		void onResponseError(String strResponseCacheId, int nResponseId);
	}//OnCachedResponseUpdate
}//GenericServerResponseCacheContainer
