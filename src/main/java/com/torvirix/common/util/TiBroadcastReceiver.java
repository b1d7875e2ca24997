/*
 * Base broadcast receiver whose onReceive only logs the received intent along with the runtime
 * class name. Subclasses call super.onReceive to get that log line before their own handling.
 */
package com.torvirix.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TiBroadcastReceiver extends BroadcastReceiver
{
    private static final String MODULE_NAME = "TiBroadcastReceiver";

    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    /***********************************************************************************************
     * Interface.
     **********************************************************************************************/
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // getClass gives the runtime subclass; for an anonymous receiver the simple name is empty.
        TiLog.p(      LOG_BITMASK,
                      TiLog.D,
                      MODULE_NAME,
                      "onReceive(): ENTER %s intent=%s",
                      this.getClass().getSimpleName(),
                      Versioning.dumpIntent(intent));
    }

}
