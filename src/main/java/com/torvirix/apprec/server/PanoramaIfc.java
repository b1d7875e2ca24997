/*
 * Forwards a tab-change request to the current screen when that screen is a BasePanoramaActivity,
 * after writing a debug log line.
 */
package com.torvirix.apprec.server;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.BasePanoramaActivity;
import com.torvirix.common.util.TiLog;

//****************************************************************************************************
// PanoramaIfc (class)
//****************************************************************************************************
public class PanoramaIfc {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String MODULE_NAME = "PanoramaIfc";
	
	public static void setActiveTab(BaseActivity activity, String strContext,
			String strTabId, boolean bSmoothScroll) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"setActiveTab(): strTabId=%s bSmoothScroll=%b", strTabId, bSmoothScroll);
		// Other screen types ignore the request, and strTabId and bSmoothScroll are passed on
		// exactly as received.
		if (activity instanceof BasePanoramaActivity) {
			BasePanoramaActivity activityActual = (BasePanoramaActivity) activity;
			activityActual.setActiveTab(strTabId, bSmoothScroll);
		}
	}
}
