/*
 * A friend-invite popup whose content depends on whether the stored user is a Facebook user. For
 * Facebook users it inflates a grid and asks the server for up to 50 candidates. While waiting,
 * the pane shows loading and select-all stays disabled; the response fills the adapter on the UI
 * thread. The adapter's selection state drives both the select-all toggle and the invite button.
 * Inviting dismisses the popup and hands the chosen Facebook ids to the hosting BaseActivity.
 * Other users get a connect control that sets a preference and notifies the activity. Both layouts
 * offer a share link that starts an invite via ShareController.
 */
package com.torvirix.apprec.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.ShareController;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.model.adapters.FbCandidatesAdapter;
import com.torvirix.apprec.msgs.elements.CandidatesMsgElement;
import com.torvirix.apprec.msgs.elements.FacebookUserMsgElement;
import com.torvirix.apprec.msgs.reqs.CandidatesRequestMsg;
import com.torvirix.apprec.msgs.resps.CandidatesResponseMsg;
import com.torvirix.apprec.view.GenericDataPaneStateView;
import com.torvirix.apprec.view.MultiSelectGridView;
import com.torvirix.apprec.view.MultiSelectGridViewCell;
import com.torvirix.common.GenericController;
import com.torvirix.common.TiBaseDialog;
import com.torvirix.common.TiMemoryDatabase;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.SafeDialogRunnable;
import com.torvirix.common.view.CapitalizedTextView;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.view.TiToggleButton;

import java.util.ArrayList;
import java.util.Collection;

public class InviteChooseFriendsDialog extends TiBaseDialog {

    public static final String MODULE_NAME = "dlg_invt_friends";

    public static final String BUNDLE_KEY_MESSAGE = "msg";
    public static final String BUNDLE_KEY_USER_ID = "uid";
    public static final String BUNDLE_KEY_CANDIDATE_FB_IDS = "candidate_fb_ids";
    public static final String BUNDLE_KEY_PRESELECT_ALL = "select_all";

    /**
     * Passed to requestCandidates as the number of candidates asked for.
     */
    public static final int MAX_CANDIDATES_COUNT =50;

    /**
     * Read from UserMe in setupWidgets and sent with the candidates request.
     */
    private String mstrUserId;
    private boolean mbPreselectAll;

    /**
     * These views and mAdapter are assigned only in the Facebook branch of setupWidgets and stay
     * null for the standard layout.
     */
    private GenericDataPaneStateView mpsvCandidates;
    private MultiSelectGridView mgridCandidates;
    private TiToggleButton mbtnSelect;
    private Button mbtnInvite;

    private FbCandidatesAdapter	mAdapter;

    public InviteChooseFriendsDialog() {
        super(MODULE_NAME);
    }

    /**
     * The preselect flag travels in the arguments Bundle, so it can be read back in
     * processInvocationArguments.
     */
    public static InviteChooseFriendsDialog newInstance(boolean bPreselectAll) {

        InviteChooseFriendsDialog	fragment = new InviteChooseFriendsDialog();

        Bundle bundleArguments = new Bundle();

        bundleArguments.putBoolean(BUNDLE_KEY_PRESELECT_ALL, bPreselectAll);
        fragment.setArguments(bundleArguments);

        return fragment;
    }
    /**
     * mbPreselectAll stays false when there are no arguments. setupWidgets and the candidates
     * response read it, so it has to be set before they run.
     */
    @Override
    protected void processInvocationArguments(Bundle bundleArguments) {
        if (bundleArguments != null) {
            mbPreselectAll = bundleArguments.getBoolean(BUNDLE_KEY_PRESELECT_ALL);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.Theme_ApprecDialog);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // set up the dialog
        Dialog	dialog = super.onCreateDialog(savedInstanceState);

        // Android requires window features to be requested before content is set on the dialog, so
        // this comes right after creating it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With ADJUST_PAN the window shifts to keep a focused field visible when the soft keyboard
        // opens, instead of resizing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return dialog;
    }
    @Override
    protected void setupWindow(Window window) {
        setDimensionsAndDim(window, -1, -1, 0.3f);
    }
    @Override
    protected void setupWidgets(Bundle savedInstanceState) {
        // The cached user decides which layout goes into the stub and supplies the id for the
        // candidates request.
        UserMe userMe = (UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
        this.mstrUserId = userMe.getUserId();

        Resources res = mContext.getResources();
        // The stub comes from the root layout inflated in setupGenericWidgets and is replaced by
        // one of two layouts below.
        ViewStub stub = (ViewStub) findViewById(R.id.stub_content);

        if (userMe.getIsFacebookUser()) {
            stub.setLayoutResource(R.layout.nui_popup_invite_with_text_fb);
            stub.inflate();
            ViewGroup paneCandidates = (ViewGroup) findViewById(R.id.panel_persons);
            mpsvCandidates = new GenericDataPaneStateView(mContext, paneCandidates, R.id.grid_persons);
            mAdapter = new FbCandidatesAdapter(mContext);

            mgridCandidates = (MultiSelectGridView) paneCandidates.findViewById(R.id.grid_persons);

            mgridCandidates.setAdapter(mAdapter);
            mgridCandidates.setOnItemClickListener(mOnItemClickListener);
            mgridCandidates.setVisibility(View.VISIBLE);
            mgridCandidates.setSelected(true);
            // The pane goes from the loading state here to the data state once candidates arrive or
            // the request fails.
            mpsvCandidates.setState(TiBaseDataPaneStateView.STATE_LOADING);

            // Taken before any candidates are loaded, so the invite button starts enabled only if
            // the adapter already reports a selection.
            Collection<MultiSelectGridViewCell<FacebookUserMsgElement>> arSelectedCells = mAdapter.getSelectedCells();

            mbtnSelect = (TiToggleButton) findViewById(R.id.btn_select);
            String strSelectAll = res.getString(R.string.label_check_all);
            String strDeselectAll = res.getString(R.string.label_uncheck_all);
            mbtnSelect.setTextOn(strDeselectAll.toUpperCase());
            mbtnSelect.setTextOff(strSelectAll.toUpperCase());
            // Select-all stays disabled until the candidates request completes or fails.
            mbtnSelect.setEnabled(false);
            mbtnSelect.setOnClickListener(mOnClickListener);
            // Shows the toggle as checked when preselecting, even before data arrives, to match
            // the selection that setData will apply.
            refreshSelectAllButton(mbPreselectAll);

            mbtnInvite = (Button) findViewById(R.id.btn_invite);
            String strInvite = res.getString(R.string.word_invite);
            mbtnInvite.setText(strInvite.toUpperCase());
            mbtnInvite.setOnClickListener(mOnClickListener);
            // The invite button is enabled exactly when at least one cell is selected. The item
            // click handler keeps that rule.
            mbtnInvite.setEnabled(!arSelectedCells.isEmpty());

            // The request is sent last, after every view that its callbacks touch has been
            // assigned.
            requestCandidates(MAX_CANDIDATES_COUNT);

        } else {
            // The standard layout has no grid, so the adapter and the select and invite buttons
            // stay null.
            stub.setLayoutResource(R.layout.nui_popup_invite_with_text_standard);
            stub.inflate();

            CapitalizedTextView btnFbConnect = (CapitalizedTextView) this.findViewById(R.id.btn_fb_connect);
            btnFbConnect.setOnClickListener(mOnClickListener);
        }

        // This link is wired after the stub is inflated and applies to both layouts.
        TextView btnFriendNotFB = (TextView) this.findViewById(R.id.btn_other_options);
        String strFacebook = res.getString(R.string.word_facebook);
        String strFriendNotOnFacebook = res.getString(R.string.label_friend_not_fb, strFacebook);
        btnFriendNotFB.setText(strFriendNotOnFacebook);
        btnFriendNotFB.setOnClickListener(mOnClickListener);
    }
    /**
     * A single listener serves all four controls and branches on the view id.
     */
    private View.OnClickListener	mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int	nViewId = view.getId();

            if (nViewId == R.id.btn_select) {
                // It toggles against the current state. With 5 of 5 selected the tap clears all
                // and disables invite; with 3 of 5 it selects all and enables invite. If the grid
                // holds no items, 0 equals 0, so a tap clears and disables invite.
                final boolean	bIsSelected = !getIsAllSelected();
                setIsSelectedForAll(bIsSelected);
                refreshSelectAllButton(bIsSelected);
                mbtnInvite.setEnabled(bIsSelected);
            } else if (nViewId == R.id.btn_invite) {
                inviteSelected();
            } else if (nViewId == R.id.btn_other_options) {
                // Starts a share of the user's SMS invite URL, then closes this popup.
                ShareController ctrlShare = new ShareController(mActivity);

                UserMe	userMe = (UserMe) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
                String	strUrlShare = userMe.getUrlInviteSms();

                ctrlShare.startInviteActivityVia(strUrlShare, true, true);
                InviteChooseFriendsDialog.this.dismiss();
            } else if (nViewId == R.id.btn_fb_connect) {
                // The popup is dismissed before the preference is saved and the activity is told.
                InviteChooseFriendsDialog.this.dismiss();

                // commit writes the needShowInviteAfterUpgrade flag synchronously before the
                // activity gets the event.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("needShowInviteAfterUpgrade", true);
                editor.commit();

                ((BaseActivity)mActivity).onDialogEvent(3, null);
            }
        }
    };
    /**
     * Handles taps on grid cells by flipping one cell and then recomputing both dependent buttons
     * from the adapter.
     */
    private AdapterView.OnItemClickListener	mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The tapped view is passed along with the position so the adapter can redraw that
            // cell's selection.
            mAdapter.invertCellSelection(position, view);

            Collection<MultiSelectGridViewCell<FacebookUserMsgElement>> arSelectedCells = mAdapter.getSelectedCells();

            mbtnInvite.setEnabled(!arSelectedCells.isEmpty());

            ArrayList<FacebookUserMsgElement>	arItems = mAdapter.getData();
            // Counts are compared, not items. With 4 candidates and 3 selected, tapping the fourth
            // gives 4 == 4 and checks the toggle.
            final boolean	bIsAllSelected = (arSelectedCells.size() == arItems.size());
            refreshSelectAllButton(bIsAllSelected);
        }
    };
    /**
     * Receives the element already extracted by mOnCandidatesResponse, not the raw response
     * message, which is why the cast targets CandidatesMsgElement.
     */
    private void onCandidatesFetchResponse(final BaseRemoteMsg response) {
        final CandidatesMsgElement candidates = (CandidatesMsgElement)response;

        // The work is posted through runOnUiThread because it updates views, wrapped in
        // SafeDialogRunnable with this dialog.
        runOnUiThread(new SafeDialogRunnable(this) {

            @Override
            public void runWithValidContext() {
                // Update the UI...
                if (mAdapter != null) {

                    // The preselect flag goes to the adapter with the data, so every candidate can
                    // start selected when the dialog was opened that way.
                    mAdapter.setData(candidates, mbPreselectAll);
                    mAdapter.notifyDataSetChanged();

                    refreshSelectAllButton(mbPreselectAll);

                    // When preselecting, invite is enabled directly, since every loaded cell
                    // starts selected.
                    if (mbPreselectAll) {
                        mbtnInvite.setEnabled(true);
                    }
                }

                // The pane leaves the loading state and select-all is enabled only after data is
                // in the adapter.
                mpsvCandidates.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
                mbtnSelect.setEnabled(true);
            }
        });
    }
    /**
     * On error the pane leaves the loading state with an empty grid and select-all is enabled, so
     * the other options stay usable.
     */
    private void onCandidatesFetchError(final BaseRemoteMsg response) {
        runOnUiThread(new SafeDialogRunnable(this) {

            @Override
            public void runWithValidContext() {
                mpsvCandidates.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
                mbtnSelect.setEnabled(true);
            }
        });
    }
    /**
     * Compares only the selected count with the item count, so it assumes the selected cells are a
     * subset of the data.
     */
    private boolean getIsAllSelected() {

        Collection<MultiSelectGridViewCell<FacebookUserMsgElement>> arSelectedCells = mAdapter.getSelectedCells();
        ArrayList<FacebookUserMsgElement>	arItems = mAdapter.getData();
        final boolean	bIsAllSelected = (arSelectedCells.size() == arItems.size());
        return bIsAllSelected;
    }
    /**
     * Changes the selection flag on every cell model. invalidateViews then redraws the visible
     * cells, which would not update otherwise.
     */
    private void setIsSelectedForAll(boolean bIsSelected) {

        ArrayList<MultiSelectGridViewCell<FacebookUserMsgElement>> arCells = mAdapter.getCells();

        for (MultiSelectGridViewCell cell : arCells) {
            cell.setIsSelected(bIsSelected);
        }

        mgridCandidates.invalidateViews();
    }
    /**
     * Checked shows the uncheck-all text and unchecked shows check-all, as set with setTextOn and
     * setTextOff in setupWidgets.
     */
    private void refreshSelectAllButton(boolean bIsAllSelected) {
        mbtnSelect.setChecked(bIsAllSelected);
    }
    /**
     * Collects the Facebook id of each selected cell, in the adapter's iteration order. It then
     * dismisses and passes the ids to the activity; with no selection it shows a warning instead.
     */
    private void inviteSelected() {

        Collection<MultiSelectGridViewCell<FacebookUserMsgElement>>	arSelectedCells = mAdapter.getSelectedCells();

        if (!arSelectedCells.isEmpty()) {
            BaseActivity	activity = (BaseActivity)mActivity;
            String			strInviteMessage = null;

            // The array is sized to the selection, so 3 selected cells give a 3-element array
            // filled by the loop.
            String[] arUsers = new String[arSelectedCells.size()];
            int	i = 0;

            for (MultiSelectGridViewCell<FacebookUserMsgElement> cell : arSelectedCells) {
                arUsers[i++] = cell.getItem().getFacebookId();
            }

            // The popup is dismissed before the event is sent, so the activity handles it with
            // this dialog already closing.
            this.dismiss();

            Bundle	bundleData = new Bundle();

            bundleData.putStringArray(BUNDLE_KEY_CANDIDATE_FB_IDS, arUsers);
            // The message key is always sent, with a null value.
            bundleData.putString(BUNDLE_KEY_MESSAGE, strInviteMessage);

            activity.onDialogEvent(9, bundleData);
        } else {
            // The invite button is normally disabled with no selection, but this path still covers
            // a call with nothing selected.
            showNonSelectedWarning();
        }
    }
    /**
     * Builds the tip text by putting the Facebook word into label_no_friends_tip, and shows it in
     * a plain alert owned by the activity.
     */
    private void showNonSelectedWarning() {

        Context context = mActivity;
        Resources res = context.getResources();
        String strFacebook = res.getString(R.string.word_facebook);
        String strMessage = res.getString(R.string.label_no_friends_tip, strFacebook);

        // The activity is used as context, not the dialog's mContext, so the alert belongs to the
        // hosting activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(strMessage);
        builder.setPositiveButton(R.string.word_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(mActivity);

        dialog.show();
    }

    /**
     * Supplies only the root layout. setupWidgets looks up stub_content in it, so this layout has
     * to contain that stub.
     */
    @Override
    protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View	viewRoot = inflater.inflate(R.layout.nui_popup_invite_with_text_new, container, false);
        return viewRoot;
    }

    /**
     * Bridges the fetch callbacks to the dialog. A success unwraps the candidates element, and an
     * error forwards the raw response message.
     */
    private GenericController.OnFetchResponse mOnCandidatesResponse = new GenericController.OnFetchResponse() {
        @Override
        public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {

            // The cast assumes the fetch for a CandidatesRequestMsg answers with a
            // CandidatesResponseMsg.
            CandidatesResponseMsg msgResponseActual = (CandidatesResponseMsg)msgResponse;
            CandidatesMsgElement cme = msgResponseActual.getCandidates();

            onCandidatesFetchResponse(cme);
        }
        @Override
        public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
            // The error response is forwarded as is; onCandidatesFetchError does not read it.
            onCandidatesFetchError(msgResponse);
        }
    };

    /**
     * Builds the request from the stored user id and the count, and leaves the result to
     * mOnCandidatesResponse.
     */
    private void requestCandidates(int nCandidatesCount) {
        CandidatesRequestMsg msgRequest = new CandidatesRequestMsg(mstrUserId, nCandidatesCount);
        GenericController.fetch(mContext, null, null, msgRequest, mOnCandidatesResponse);
    }
}
