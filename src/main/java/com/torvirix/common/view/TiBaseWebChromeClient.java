/*
 * Serves as a WebView's chrome client. It grants every web database request one fixed quota, and
 * it routes JavaScript console output into TiLog under this class's module name and one shared
 * bitmask.
 */
package com.torvirix.common.view;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import com.torvirix.common.util.TiLog;

public class TiBaseWebChromeClient extends WebChromeClient {
    private static final String MODULE_NAME = "TiBaseWebChromeClient";

    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;



    @Override
    public void onExceededDatabaseQuota(String url,
            String databaseIdentifier, long currentQuota, long estimatedSize,
            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        /* 1 MB is given to this web app's database. */
        quotaUpdater.updateQuota(1024 * 1024);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        boolean bHandled = true;
        final String strMessage = String.format("onConsoleMessage(): %s (%s:%d)",
                consoleMessage.message(), consoleMessage.sourceId(),
                consoleMessage.lineNumber());
        // Each of the five named levels returns true, which marks the message as handled. Only a
        // level outside them reaches the default handler, whose result is returned instead.
        switch (consoleMessage.messageLevel()) {
            case DEBUG:
                TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, strMessage);
                break;
            case ERROR:
                TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, strMessage);
                break;
            case LOG:
                // Plain log messages are ignored.
                break;
            case TIP:
                TiLog.p(LOG_BITMASK, TiLog.I, MODULE_NAME, strMessage);
                break;
            case WARNING:
                TiLog.p(LOG_BITMASK, TiLog.W, MODULE_NAME, strMessage);
                break;
            default:
                bHandled = super.onConsoleMessage(consoleMessage);
                break;
        }
        return bHandled;
    }
}
