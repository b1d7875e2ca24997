/*
 * Hands a search query to the current screen when that screen is a SearchActivity; otherwise the
 * query is only logged.
 */
package com.torvirix.apprec.server;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.SearchActivity;
import com.torvirix.common.util.TiLog;

//****************************************************************************************************
// SearchIfc (class)
//****************************************************************************************************
public class SearchIfc {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String MODULE_NAME = "SearchIfc";
	
	public static void search(BaseActivity activity, String strContext,
			String strQuery) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"search(): strQuery=%s", strQuery);
		if (activity instanceof SearchActivity) {
			SearchActivity activityActual = (SearchActivity) activity;
			// onQuery takes the query first and the context second, which is the reverse of this
			// method's parameter order.
			activityActual.onQuery(strQuery, strContext);
		}
	}
}
