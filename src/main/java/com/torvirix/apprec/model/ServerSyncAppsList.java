/*
 * Sends the locally changed apps to the server and merges the server's reply back into the local
 * database. sync stores its arguments in static fields, reads the apps, drops those with nothing
 * to send and posts one request. The static response listener later updates the matching apps in
 * memory and in the database, then reports to the callback. Because this state is static, a second
 * sync started before the reply arrives replaces the database, list and callback that the first
 * reply will use.
 */
package com.torvirix.apprec.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.torvirix.apprec.msgs.elements.AppSyncMsgElement;
import com.torvirix.apprec.msgs.reqs.AppsSyncRequestMsg;
import com.torvirix.apprec.msgs.resps.AppsSyncResponseMsg;
import com.torvirix.appreclib.Database;
import com.torvirix.common.GenericController;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TiLog;

import java.util.ArrayList;
import java.util.Iterator;

public class ServerSyncAppsList {

    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
    private static final String MODULE_NAME = "ServerSyncAppsList";

    /**
     * Each path ends in one of these calls with the number of apps changed by the reply. The one
     * exception is a null response message, which only clears the database reference.
     */
    public interface SyncCallback {
        public void done(final int nAppsModifiedCount);
        public void error(final int nAppsModifiedCount);
    }

    private static ArrayList<App> marApps;

    private static SQLiteDatabase sDatabase;
    private static String sstrUserId;
    private static boolean sbIsFirstSync;
    private static SyncCallback sCallback;

    private static GenericController.OnFetchResponse mOnAppsSyncResponse = new GenericController.OnFetchResponse() {

        @Override
        public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
            AppsSyncResponseMsg asrm;

            asrm = (AppsSyncResponseMsg) msgResponse;
            if (asrm != null) {
                int nModifiedAppsCount;
                ArrayList<App> arModifiedApps;
                ArrayList<AppSyncMsgElement> arModifiedAppsRaw;

                arModifiedAppsRaw = asrm.getApps();

                // An empty or missing app list in the reply is reported as an error even though
                // the request itself succeeded.
                if ((arModifiedAppsRaw == null) || (arModifiedAppsRaw.isEmpty())) {
                    sDatabase = null;
                    sCallback.error(0);
                    return;
                }

                arModifiedApps = new ArrayList<App>(arModifiedAppsRaw.size());
                for (AppSyncMsgElement asme : arModifiedAppsRaw) {
                    // Only apps that were in the sent list are updated; entries for any other
                    // package are ignored.
                    int nIndex = indexOf(marApps, asme.getPackageName());
                    if (nIndex >= 0) {
                        App app = marApps.get(nIndex);

                        String strCategory = asme.getCategory();
                        // Each field overwrites the local value only when the server supplied it:
                        // an empty category or an unset has-flag leaves the local value as it is.
                        if (!TextUtils.isEmpty(strCategory)) {
                            app.category = strCategory;
                        }

                        if (asme.getHasIsAddictive()) {
                            app.isAddictive = asme.getIsAddictive();
                        }

                        if (asme.getHasIsHidden()) {
                            app.isHidden = asme.getIsHidden();
                        }

                        // Resetting needToUpdateServer marks the app as synced, so the next sync's
                        // filter skips it unless it is still unsorted or addictive.
                        app.needToUpdateServer = 0;
                        app.runCount = 0;

                        marApps.set(nIndex, app);

                        arModifiedApps.add(app);
                    }
                }
                nModifiedAppsCount = arModifiedApps.size();
                // The database write is skipped when nothing matched or when the reference has
                // already been cleared.
                if ((nModifiedAppsCount > 0) && (sDatabase != null)) {
                    Database.updateAppsPartial(sDatabase, arModifiedApps, true);
                }

                sCallback.done(nModifiedAppsCount);
            }

            // Cleared on every outcome, so the database reference does not outlive the request.
            sDatabase = null;
        }

        @Override
        public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
            sDatabase = null;
            sCallback.error(0);
            return;
        }
    };

    /**
     * Always returns true. Results arrive only through callback: at once when there is nothing to
     * send or no user id, otherwise through the fetch listener.
     */
    static public boolean sync(
        final Context context,
        final SQLiteDatabase db,
        final String strUserId,
        final boolean bIsFirstSync,
        final SyncCallback callback,
        final boolean bForce
    ) {
        sDatabase = db;
        sstrUserId = strUserId;
        sbIsFirstSync = bIsFirstSync;
        sCallback = callback;

        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "sync(): ENTER - about to read apps");
        marApps = Database.readApps(sDatabase, false, true);

        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "sync(): About to filterAndPrepareAppsForSync()");
        filterAndPrepareAppsForSync();

        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "sync(): About to updateServer()");
        updateServer(context);

        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "sync(): EXIT");
        return true;
    }

    static private void updateServer(final Context context) {
        if (marApps.isEmpty()) {
            // nothing to update
            sDatabase = null;
            sCallback.done(0);
        }
        else if (!TextUtils.isEmpty(sstrUserId)) {
            AppsSyncRequestMsg msgRequest = new AppsSyncRequestMsg(sstrUserId, marApps, sbIsFirstSync);
            GenericController.fetch(context, null, null, msgRequest, mOnAppsSyncResponse);
        }
        else {
            sCallback.done(0);
        }
    }
    
    /**
     * Works in place on marApps, so the list that is sent and the list the reply is matched
     * against are the same.
     */
    static private void filterAndPrepareAppsForSync() {
        Iterator<App> iterator = marApps.iterator();
        while (iterator.hasNext()) {
            App app = (App) iterator.next();

            if (!Database.isPackageNameSanitized(app.packageName)) {
                iterator.remove();
                continue;
            }

            // we do not send unchanged items to the server
            //
            if (!(
                    (app.needToUpdateServer > 0)
                    || (App.CAT_UNSORTED.equals(app.category))
                    || (app.isAddictive)
            )) {
                iterator.remove();
                continue;
            }

            // the comment is sent only when flagged for update, non-empty and the app is sorted
            if (((app.needToUpdateServer & 2) == 0)
                    || TextUtils.isEmpty(app.comment)
                    || App.CAT_UNSORTED.equals(app.category)) {
                app.comment = null;
            }
        }
    }

    /**
     * Linear search that returns the first position whose package name equals strPackageName, or
     * -1 when none does.
     */
    static private int indexOf(final ArrayList<App> arApps, final String strPackageName) {
        int nIndex = -1;
        int nAppsCount = arApps.size();
        for (int i = 0;  i < nAppsCount; i++) {
            App app;

            app = arApps.get(i);
            if (app.packageName.equals(strPackageName)) {
                nIndex = i;
                break;
            }
        }
        return nIndex;
    }
}
