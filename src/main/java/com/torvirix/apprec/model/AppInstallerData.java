/*
 * Holds, unchanged after construction, what one app install needs: the activity and request code,
 * UI enable and disable callbacks, server context, user id, package name, primary and fallback
 * download URLs, download mode and a market-event flag. It implements Closure, so the object
 * itself can be handed to the AppInstallerRunnable callbacks it carries.
 */
package com.torvirix.apprec.model;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.common.util.Closure;

public class AppInstallerData implements Closure {

	private BaseActivity mActivity;
	private int mnActivityRequestCode;
	/**
	 * Both runnables are AppInstallerRunnable, whose runWithClosure takes an AppInstallerData such
	 * as this one.
	 */
	private AppInstallerRunnable mrunEnableUi;
	private AppInstallerRunnable mrunDisableUi;
	private String mstrServerContext;
	private String mstrAppPackageName;
	private String mstrAppUrlDownload;
	/**
	 * Second download URL kept next to mstrAppUrlDownload.
	 */
	private String mstrAppUrlDownloadFallback;
	private int mnDownloadMode;
	private String mstrUserId;
	private boolean mbReportMarketEvent;

	/**
	 * Nothing is checked or copied; every value is stored as given. The order here, server context
	 * then user id then package name, differs from the field order, and several String parameters
	 * sit next to each other, so callers must follow this order exactly.
	 */
	public AppInstallerData(BaseActivity activity, int nActivityRequestCode,
		AppInstallerRunnable runEnableUi, AppInstallerRunnable runDisableUi,
		String strServerContext, String strUserId,
		String strAppPackageName,
		String strAppUrlDownload, String strAppUrlDownloadFallback,
		int nDownloadMode,
		boolean bReportMarketEvent) {
		mActivity = activity;
		mnActivityRequestCode = nActivityRequestCode;
		mrunEnableUi = runEnableUi;
		mrunDisableUi = runDisableUi;
		mstrServerContext = strServerContext;
		mstrUserId = strUserId;
		mstrAppPackageName = strAppPackageName;
		mstrAppUrlDownload = strAppUrlDownload;
		mstrAppUrlDownloadFallback = strAppUrlDownloadFallback;
		mnDownloadMode = nDownloadMode;
		mbReportMarketEvent = bReportMarketEvent;
	}
	
	public BaseActivity getActivity() {
		return mActivity;
	}
	
	public int getActivityRequestCode() {
		return mnActivityRequestCode;
	}	
	
	public AppInstallerRunnable getEnableUiRunnable() {
		return mrunEnableUi;
	}

	public AppInstallerRunnable getDisableUiRunnable() {
		return mrunDisableUi;
	}
	
	public String getServerContext() {
		return mstrServerContext;
	}
	
	public String getAppPackageName() {
		return mstrAppPackageName;
	}	
	
	public String getAppUrlDownload() {
		return mstrAppUrlDownload;
	}	
	
	public String getAppUrlDownloadFallback() {
		return mstrAppUrlDownloadFallback; 
	}
	
	public int getDownloadMode() {
		return mnDownloadMode;
	}	
	
	public String getUserId() {
		return mstrUserId;
	}	
	
	/**
	 * Returns the flag given at construction, unchanged.
	 */
	public boolean getShouldReportMarketEvent() {
		return mbReportMarketEvent;
	}
}
