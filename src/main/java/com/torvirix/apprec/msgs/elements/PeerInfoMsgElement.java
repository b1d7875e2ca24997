/*
 * Decodes a server JSON object that describes another user. A required "user" object becomes a
 * PeerMsgElement. Optional sections hold that user's apps, app updates grouped by numeric timespan
 * key, statistics and web tabs. Each optional section is decoded only when its key is present, and
 * its getter returns null otherwise. decodeUpdates also adds up the updates across all timespans,
 * so callers need not count them again.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;
import com.torvirix.common.msgs.elements.GenericMapMsgElement;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerInfoMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_CONTEXT = "context";
    private static final String SERVER_PARAM_UPDATES = "updates";
    private static final String SERVER_PARAM_PEER = "user";
    private static final String SERVER_PARAM_STATS = "stats";
    private static final String SERVER_PARAM_WEB_TABS = "tabs";
    private static final String SERVER_PARAM_APPS = "apps";

    private PeerMsgElement mPeer;

    private String mstrDefaultContextApps;
    private GenericSetMsgElement<AppInfoMsgElement> msetAppsAll;

    /**
     * Keys are the timespan numbers parsed from the updates object's keys, and each value is the
     * list of apps under that key.
     */
    private Hashtable<Integer, ArrayList<AppInfoMsgElement>> mmapTimespanToUpdates;
    /**
     * The sum of all list sizes in the timespan table, and 0 on a fresh instance that received no
     * updates object.
     */
    private int mnUpdatesCount;
    private AppOtherUserStatMsgElement mStatistics;
    private GenericMapMsgElement<WebTabsMsgElement> mmapWebTabs;

	private String mstrContext;

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {

        JSONObject jsonFields = (JSONObject) jsonRaw;

        // Read first, so a missing user object fails decode before any field is assigned.
        JSONObject jsonPeer = jsonFields.getJSONObject(SERVER_PARAM_PEER);

        // The null fallback makes getContext return null, not an empty string, when the key is
        // absent.
        mstrContext = jsonFields.optString(SERVER_PARAM_CONTEXT, null);

        mPeer = new PeerMsgElement();
        mPeer.decode(jsonPeer, this);

        JSONObject jsonAppsElement = jsonFields.optJSONObject(SERVER_PARAM_APPS);

        if (jsonAppsElement != null) {

            // The apps section carries its own context, stored apart from the top-level one and
            // set to an empty string when absent.
            mstrDefaultContextApps = jsonAppsElement.optString(SERVER_PARAM_CONTEXT);
            // Within an apps object the array is required, so an apps object without it throws
            // JSONException.
            JSONArray jsonApps = jsonAppsElement
                    .getJSONArray("apps");

            msetAppsAll = new GenericSetMsgElement<AppInfoMsgElement>(
                    AppInfoMsgElement.class);
            msetAppsAll.decode(jsonApps, this);
        }

        JSONObject jsonUpdates = jsonFields.optJSONObject(SERVER_PARAM_UPDATES);
        if (jsonUpdates != null) {
            decodeUpdates(jsonUpdates);
        }

        // With has followed by getJSONObject, a stats key that holds a non-object value throws,
        // whereas apps and updates use opt methods that just skip such a value.
        if (jsonFields.has(SERVER_PARAM_STATS)) {
            JSONObject jsonStatistics = jsonFields.getJSONObject(SERVER_PARAM_STATS);

            mStatistics = new AppOtherUserStatMsgElement();
            mStatistics.decode(jsonStatistics, this);
        }

        // Tabs arrive as an array but are decoded into a map, which getWebTabs exposes as a
        // HashMap with string keys.
        JSONArray jsonWebTabs = jsonFields.optJSONArray(SERVER_PARAM_WEB_TABS);
        if (jsonWebTabs != null) {
            mmapWebTabs = new GenericMapMsgElement<WebTabsMsgElement>(
                    WebTabsMsgElement.class);
            mmapWebTabs.decode(jsonWebTabs, this);
        }
    }

    private void decodeUpdates(JSONObject jsonUpdates)
            throws JSONException {

        // A fresh table and counter are made on each call, so decoding again discards earlier
        // updates.
        mmapTimespanToUpdates = new Hashtable<Integer, ArrayList<AppInfoMsgElement>>();
        mnUpdatesCount = 0;

        // JSONObject key order is unspecified, which does no harm because the results go into a
        // Hashtable.
        Iterator<String> itr = jsonUpdates.keys();
        while (itr.hasNext()) {
            String strTimespanKey = itr.next();
            JSONArray jsonTimespan =
                    jsonUpdates.getJSONArray(strTimespanKey);

            GenericSetMsgElement<AppInfoMsgElement> setUpdates = new GenericSetMsgElement<AppInfoMsgElement>(
                    AppInfoMsgElement.class);
            setUpdates.decode(jsonTimespan, this);
            ArrayList<AppInfoMsgElement> arUpdates = setUpdates.getItems();
            // For example, key "1" with three apps and key "7" with two give a count of 5.
            mnUpdatesCount += arUpdates.size();

            // Integer.decode also accepts hex with 0x and octal with a leading 0, so "010" maps to
            // 8. A non-numeric key throws NumberFormatException, not JSONException.
            mmapTimespanToUpdates.put(Integer.decode(strTimespanKey), arUpdates);
        }
    }

    public PeerMsgElement getPeer() {
        return mPeer;
    }

	public String getContext()
	{
		return mstrContext;
	}

	public String getDefaultContextApps() {
		return mstrDefaultContextApps;
	}

	public ArrayList<AppInfoMsgElement> getAppsAll() {
		// Returns null when no apps section was decoded.
		return(null != msetAppsAll) ? msetAppsAll.getItems() : null;
	}

    public Hashtable<Integer, ArrayList<AppInfoMsgElement>> getUpdates() {
        return mmapTimespanToUpdates;
    }

    public int getUpdatesCount() {
        return mnUpdatesCount;
    }

    public AppOtherUserStatMsgElement getStatistics() {
        return mStatistics;
    }

    public HashMap<String, WebTabsMsgElement> getWebTabs() {
        return (mmapWebTabs != null) ? mmapWebTabs.getItems() : null;
    }
}
