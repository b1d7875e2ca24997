package com.torvirix.appreclib;

import android.app.Activity;

import java.util.HashMap;

/**
 * A singleton class, generic to any activity class, who is responsible for the activity life-cycle of only the top-most
 * activity in a context where an application has several activities.
 */
public class ActivitySingletonHelper {
	/**
	 * Holds whichever class the first successful getInstance call created.
	 */
	private static Object sInstance		= null;
	
	private static final Object sLock	= new Object();

	
	private HashMap<String, Integer> mmapTopmostActivityToId = new HashMap<String, Integer>();
	
	
	protected ActivitySingletonHelper() {}
	
	/**
	 * The first call fixes the instance, and later calls return it whatever class they pass. If
	 * creation throws, null is returned and the next call tries again.
	 */
	public static Object getInstance(Class<?> cls) {
		Object result;
		
		synchronized (sLock) {
			if (sInstance == null) {
				try {
					sInstance = cls.newInstance();
				} catch (Exception ex) {
					ex.printStackTrace();					
				}
			}
			
			result = sInstance;
		}
		
		return result;
	}
	
	/**
	 * Keyed by simple class name, so a later instance of the same class replaces the earlier one
	 * as topmost.
	 */
	public void registerTopmost(Activity activity) {
		String strName;
		int nId;

		strName	= activity.getClass().getSimpleName();
		nId		= System.identityHashCode(activity);
		mmapTopmostActivityToId.put(strName, nId);
	}
	
	/**
	 * Returns false when no instance of this class was registered, so an unregistered class is
	 * never finished.
	 */
	public boolean finishIfNotTopmost(Activity activity) {
		boolean bFinished;
		String strName;
		int nId;
		Integer nIdTopmost;

		bFinished = false;
		
		strName			= activity.getClass().getSimpleName();
		nId				= System.identityHashCode(activity);
		nIdTopmost		= mmapTopmostActivityToId.get(strName);
		if ((nIdTopmost != null) && (nIdTopmost.intValue() != nId)) {
			activity.finish();
			// Called after finish() so the closing activity leaves with no transition animation.
			activity.overridePendingTransition(0, 0);
			bFinished = true;
		}

		return bFinished;
	}
}
