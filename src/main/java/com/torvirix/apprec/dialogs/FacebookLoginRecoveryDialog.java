/*
 * Alert that helps the user recover from a failed social login. It supplies its message layout to
 * GenericAlertDialog and fixes the main panel height. It picks one of two header and message
 * variants from the parity of the installation id's last character, so a given installation always
 * sees the same variant.
 */
package com.torvirix.apprec.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.SessionManager;

public class FacebookLoginRecoveryDialog extends GenericAlertDialog {

    public static final String MODULE_NAME = "FacebookLoginRecoveryDialog";


    // constructor public - system is allowed to re-instantiate fragment when needed
    public FacebookLoginRecoveryDialog() {
        super(MODULE_NAME);
    }
    public static FacebookLoginRecoveryDialog newInstance() {
        // Supply creation parameters.
        FacebookLoginRecoveryDialog fragment = new FacebookLoginRecoveryDialog();
        Bundle bundleArguments = new Bundle();
        fragment.setArguments(bundleArguments);
        return fragment;
    }


    @Override
    protected int getMessageLayout() {
        return R.layout.nui_popup_facebook_login_recovery;
    }

    @Override
    protected void setupMessageLayout(Resources res, ViewGroup panelMessage) {
        // compute panel main measures
        ViewGroup panelMain = (ViewGroup)findViewById(R.id.rl_panel_main);
        ViewGroup.LayoutParams lp = panelMain.getLayoutParams();
        // Only the height is overridden; the width keeps whatever the layout gave the panel.
        lp.height = res.getDimensionPixelSize(R.dimen.dp200);
        panelMain.setLayoutParams(lp);

        String strFacebook   = res.getString(R.string.word_facebook);
        String strMe         = res.getString(R.string.word_me);
        String strAppreciate = res.getString(R.string.app_name);

        // gets installation id
        SessionManager sm = (SessionManager)MemoryDatabase.getItemInstance(MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class);
        String strInstallationId = sm.getInstallationId();

        // parses the last installation id char as a hex digit to tell even from odd
        int nLastDigit = Integer.parseInt(strInstallationId.substring(strInstallationId.length()-1), 16);

        // shows even or odd message
        String strHeader;
        String strMessage;
        if((nLastDigit & 1)==0) {
            strHeader = res.getString(R.string.title_recover_from_fb_login_error1, strFacebook);
            strMessage = res.getString(R.string.label_recover_from_fb_login_error1, strFacebook);
        } else {
            strHeader = res.getString(R.string.title_recover_from_fb_login_error2, strFacebook);
            // The second variant's message is formatted with the app name and the "me" word
            // instead of the service name.
            strMessage = res.getString(R.string.label_recover_from_fb_login_error2, strAppreciate, strMe);
        }

        // set texts
        TextView tvHeader = (TextView)panelMessage.findViewById(R.id.tv_header);
        tvHeader.setText(strHeader);
        TextView tvMessage = (TextView)panelMessage.findViewById(R.id.tv_message);
        tvMessage.setText(strMessage);
    }
}
