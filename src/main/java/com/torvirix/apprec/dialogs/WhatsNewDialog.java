/*
 * Shows the What's New popup as a GenericAlertDialog, supplying its own message layout and filling
 * it in. It sets a fixed height on the main panel, then formats the app name into the header and
 * team labels.
 */
package com.torvirix.apprec.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvirix.apprec.R;

/**
 * Implements the <b>What's New</b> popup dialog.
 */
public class WhatsNewDialog extends GenericAlertDialog {
  public static final String MODULE_NAME = "WhatsNewDialog";

  /**
   * Default constructor.
   */
  public WhatsNewDialog() {
    super(MODULE_NAME);
  }

  /**
   * Creates a fully initialized instance of myself.
   * @return the new dialog
   */
  public static WhatsNewDialog newInstance() {
    WhatsNewDialog fragment = new WhatsNewDialog();
    Bundle bundleArguments = new Bundle();
    // An empty bundle is still attached, so the fragment always has arguments.
    fragment.setArguments(bundleArguments);

    return fragment;
  }

  @Override
  protected int getMessageLayout() {
    return R.layout.nui_popup_whats_new;
  }

  @Override
  protected void setupMessageLayout(Resources res, ViewGroup panelMessage) {
    // Setup the panel dimensions.
    ViewGroup panelMain = (ViewGroup) findViewById(R.id.rl_panel_main);
    // The main panel is found through the whole dialog, not panelMessage, and its height is set to
    // the dp350 dimension converted to pixels.
    ViewGroup.LayoutParams lp = panelMain.getLayoutParams();
    lp.height = res.getDimensionPixelSize(R.dimen.dp350);
    panelMain.setLayoutParams(lp);

    // Add my own content (text).
    String strAppreciate = res.getString(R.string.app_name);
    // The app name is used as the format argument of both the welcome header and the team label.
    String strHeader = res.getString(R.string.label_welcome_new, strAppreciate);
    TextView tvHeader = (TextView) panelMessage.findViewById(R.id.tv_header);
    tvHeader.setText(strHeader);
    String strAppreciateTeam = res.getString(R.string.label_apprec_team, strAppreciate);
    TextView tvAppreciateTeam = (TextView) panelMessage.findViewById(R.id.tv_app_team);
    tvAppreciateTeam.setText(strAppreciateTeam);
  }
}// class WhatsNewDialog
