/*
 * Debug dialog that fills the whole window with the choose-server layout. onCreate sets the style
 * and theme, onCreateDialog removes the title and sets pan mode for the soft keyboard, and
 * setupWindow stretches the window to the full screen. It reads no arguments and attaches no
 * listeners.
 */
package com.torvirix.apprec.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torvirix.apprec.R;
import com.torvirix.common.TiBaseDialog;

/**
 * Debug dialog for choosing the server.
 */
public class XXXDebugChooseServerDialog extends TiBaseDialog {
  public static final String MODULE_NAME = "XXXDebugChooseServerDialog";

  public XXXDebugChooseServerDialog() {
    super(MODULE_NAME);
  }

  /**
   * Creates a fully initialized instance.
   * @param bPreselectAll currently unused
   * @return the new dialog
   */
  public static XXXDebugChooseServerDialog newInstance(boolean bPreselectAll) {
    // An empty bundle is still attached, so the fragment always has arguments.
    XXXDebugChooseServerDialog fragment = new XXXDebugChooseServerDialog();
    Bundle bundleArguments = new Bundle();
    fragment.setArguments(bundleArguments);

    return fragment;
  }

  /**
   * Empty, so nothing is read from the argument bundle.
   */
  @Override
  protected void processInvocationArguments(Bundle bundleArguments) {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Style 2: no frame.
    int nStyle = 2;
    int nTheme = R.style.Theme_ApprecDialog;
    // DialogFragment requires setStyle to be called before its dialog is created, so it is done
    // here in onCreate and not later.
    setStyle(nStyle, nTheme);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Android requires window features to be requested before content is added, so this comes
    // right after the base dialog is created.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Adapt the soft keyboard's appearance.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    return dialog;
  }

  /**
   * MATCH_PARENT for both width and height makes the dialog cover the whole screen.
   */
  @Override
  protected void setupWindow(Window window) {
    // Setup the window frame - use MATCH-PARENT for both.
    setDimensions(window, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
  }

  // ========================================================================================
  // =============================   VIEWS / WIDGETS  =======================================
  // ========================================================================================

  @Override
  protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container,
                                            Bundle savedInstanceState) {
    // Setup the main dialog's layout.
    View viewRoot = inflater.inflate(R.layout.nui_debug_choose_server, container, false);

    // The inflated layout is returned without being attached, because attachToRoot is false.
    return viewRoot;
  }

  /**
   * Empty, so the inflated layout is shown exactly as defined.
   */
  @Override
  protected void setupWidgets(Bundle savedInstanceState) {
  }
}// class XXXDebugChooseServerDialog
