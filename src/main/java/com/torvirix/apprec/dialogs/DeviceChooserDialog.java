/*
 * Popup listing devices to pick from. Tapping a row saves that device's id under PREF_DEVICE_ID in
 * the default shared preferences and dismisses the dialog. newInstance packs a device list into
 * the arguments, and processInvocationArguments restores it. setupWindow sizes the window from
 * dimension resources, and setupWidgets inflates the list and attaches a DeviceListAdapter fed by
 * generateSomeDevices.
 */
package com.torvirix.apprec.dialogs;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.DeviceDataParcelable;
import com.torvirix.apprec.model.adapters.DeviceListAdapter;

import java.util.ArrayList;

public class DeviceChooserDialog extends GenericDialog {

    public static final String MODULE_NAME = "dlg_device_chooser";
    /**
     * Preference key under which the chosen device id is stored; the item click listener is the
     * only writer.
     */
    public static final String PREF_DEVICE_ID = "device_id";

    /*------------------   underlying constants   ------------------*/
    public static final String BUNDLE_KEY_DEVICES_LIST = "devices_list";

    /*-------------------------   bundle parceable variables   -------------------------*/
    private ArrayList<DeviceDataParcelable> marDeviceList;

    // constructor public - system is allowed to re-instantiate fragment when needed
    public DeviceChooserDialog() {
        super(MODULE_NAME);
    }
    /**
     * Passing the list through arguments lets it survive the system re-creating the fragment
     * through the public no-arg constructor.
     */
    public static DeviceChooserDialog newInstance(ArrayList<DeviceDataParcelable> arDeviceList) {
        // Supply creation parameters.
        Bundle bundleArguments = new Bundle();
        DeviceChooserDialog fragment = new DeviceChooserDialog();
        bundleArguments.putParcelableArrayList(BUNDLE_KEY_DEVICES_LIST, arDeviceList);
        fragment.setArguments(bundleArguments);
        return fragment;
    }


    @Override
    protected void processInvocationArguments(Bundle bundleArguments) {
        super.processInvocationArguments(bundleArguments);
        marDeviceList = bundleArguments.getParcelableArrayList(BUNDLE_KEY_DEVICES_LIST);
    }

    @Override
    protected void setupWindow(Window window) {
        Resources res = mContext.getResources();
        int nWidth = res.getDimensionPixelSize(R.dimen.width_popup_device_chooser);
        int nHeight = res.getDimensionPixelSize(R.dimen.height_popup_device_chooser);

        // mcallback is a field initializer, so it is set before this runs although declared below;
        // its close handler dismisses the dialog.
        build(window, nWidth, nHeight, mcallback);
    }


    @Override
    protected void setupWidgets(Bundle savedInstanceState) {
        setContentLayoutId(R.layout.nui_popup_device_chooser);
        setContentTitle("Device list:");

        // The lookup only finds lv_devices after setContentLayoutId has inflated the content
        // layout that holds it.
        ListView lvDevicesList = (ListView)findViewById(R.id.lv_devices);
        DeviceListAdapter devListAdapter = new DeviceListAdapter(mActivity, generateSomeDevices());
        lvDevicesList.setAdapter(devListAdapter);
        lvDevicesList.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Builds a fixed list of two entries, each with a display name and a device id.
     */
    private ArrayList<DeviceDataParcelable> generateSomeDevices() {
        ArrayList<DeviceDataParcelable> al =  new ArrayList<DeviceDataParcelable>();
        DeviceDataParcelable dp1 = new DeviceDataParcelable("HTC Desire HD", "asdklfjklas3903j");
        DeviceDataParcelable dp2 = new DeviceDataParcelable("Samsung Galaxy ASS", "arj8323j89ejas3903j");
        al.add(dp1);
        al.add(dp2);
        return al;
    }

    private GenericDialog.OnClickCallback mcallback = new GenericDialog.OnClickCallback() {
        @Override
        public void onClickPopupClose() {
            dismiss();
        }

        @Override
        public void onClickButton(int nButtonId) {
        }
    };

    View.OnClickListener onDeviceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DeviceDataParcelable tag = (DeviceDataParcelable)v.getTag();

            dismiss();
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Expects the adapter to tag each row view with its DeviceDataParcelable; an untagged
            // row yields null and fails on getDeviceId.
            DeviceDataParcelable ddp = (DeviceDataParcelable)view.getTag();
            writeDeviceIdToSharedPreference(ddp.getDeviceId());
            dismiss();
        }
    };

    private void writeDeviceIdToSharedPreference(String deviceId) {
        // Uses the default preferences file for the activity's package, so any reader of default
        // preferences sees the value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_DEVICE_ID, deviceId);
        // commit writes synchronously and returns whether it succeeded. The result is not checked,
        // and dismiss runs only after the write.
        editor.commit();
    }
}
