/*
 * Shows a frameless settings popup with three tappable text views, and each tap hands control back
 * to the hosting BaseActivity. newInstance attaches an empty bundle, so processInvocationArguments
 * has nothing to read. onCreate sets the style before onCreateDialog builds the dialog, which then
 * drops the title and pans for the keyboard. setupGenericWidgets inflates the popup layout, and
 * setupWidgets then finds the three views in it and attaches one shared click listener.
 */
package com.torvirix.apprec.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.common.TiBaseDialog;
import com.torvirix.common.view.CapitalizedTextView;

/**
 * Dialog that shows options to settings, Fb connect, 
 * change profile/picture
 */
public class SettingsStandardDialog extends TiBaseDialog {
    public static final String MODULE_NAME = "dlg_strd_usr_settings";
    
    public static SettingsStandardDialog newInstance() {
        SettingsStandardDialog f = new SettingsStandardDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }
    
    public SettingsStandardDialog() {
        super(MODULE_NAME);
    }
    
    @Override
    protected void processInvocationArguments(Bundle args) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run in onCreate: a DialogFragment style set after onCreateDialog has built the
        // dialog has no effect.
        setStyle(STYLE_NO_FRAME, R.style.Theme_ApprecDialog);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        
        // Remove the window title.
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Make the IME move this dialog up as it displays.
        Window window = result.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        return result;
    }
    
    @Override
    protected void setupWindow(Window window) {
        // Passes MATCH_PARENT for both dimensions and 0.3f as the dim value.
        setDimensionsAndDim(window, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f);
    }
    
    @Override
    protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.nui_popup_standard_settings, container, false);

        return root;
    }
    
    @Override
    protected void setupWidgets(Bundle savedInstanceState) {
        // Each of the three ids must exist in the inflated layout, or the setOnClickListener call
        // that follows throws NullPointerException.
        CapitalizedTextView btnFbConnect = (CapitalizedTextView)findViewById(R.id.tv_fb_connect);
        btnFbConnect.setOnClickListener(mOnClickListener);
        
        TextView tvChangeProfile = (TextView)findViewById(R.id.tv_change_profile);
        tvChangeProfile.setOnClickListener(mOnClickListener);
        
        TextView tvSettings = (TextView)findViewById(R.id.tv_settings);
        tvSettings.setOnClickListener(mOnClickListener);
    }
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int nViewId = view.getId();
            // Cast without a check, so any click throws ClassCastException if the host activity is
            // not a BaseActivity.
            BaseActivity activity = (BaseActivity)mActivity;
            if (nViewId == R.id.tv_fb_connect) {
                // Dismisses first, then reports event code 3 with no payload to the activity.
                dismiss();
                
                activity.onDialogEvent(3, null);
            } else if (nViewId == R.id.tv_change_profile) {
                dismiss();
                
                activity.onDialogEvent(5, null);
            } else if (nViewId == R.id.tv_settings) {
                // Unlike the two branches above, this one opens the settings screen before
                // dismissing.
                activity.showSettingsActivity();
                dismiss();
            }
        }
    };
}
