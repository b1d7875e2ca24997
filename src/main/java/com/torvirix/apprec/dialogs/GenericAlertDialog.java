/*
 * Template for full-window alert popups. setupGenericWidgets inflates a shared container, and
 * setupWidgets wires its dismiss view. It then asks the subclass for a message layout, inflates it
 * into the stub and hands the inflated panel to setupMessageLayout. Subclasses supply only those
 * two hooks.
 */
package com.torvirix.apprec.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;

import com.torvirix.apprec.R;
import com.torvirix.common.TiBaseDialog;

public abstract class GenericAlertDialog extends TiBaseDialog {

    public static final String MODULE_NAME = "GenericAlertDialog";

    public GenericAlertDialog(String strModuleName) {
        super(strModuleName);
    }

    @Override
    protected void setupWindow(Window window) {
        // full-size metrics with a light dim behind
        setDimensionsAndDim(window, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0.3F);
    }

    /**
     * No arguments are read and super is not called, so nothing from the bundle reaches subclasses
     * through here.
     */
    @Override
    protected void processInvocationArguments(Bundle bundleArguments) {
    }
    @Override
    protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nui_popup_generic_alert_container, container, false);
    }

    @Override
    protected void setupWidgets(Bundle savedInstanceState) {
        Resources res = getResources();

        View tvDismiss = findViewById(R.id.tv_dismiss);
        tvDismiss.setOnClickListener(mOnClickListener);

        // The message views
        ViewStub stub = (ViewStub)findViewById(R.id.stub_message);
        // getMessageLayout runs before setupMessageLayout, which gets the inflated panel as its
        // root. If the stub is already gone, both hooks are skipped and the message area stays
        // empty.
        if(stub!=null) {
            int nLayoutResId = getMessageLayout();
            stub.setLayoutResource(nLayoutResId);

            ViewGroup panelMessage = (ViewGroup)stub.inflate();

            setupMessageLayout(res, panelMessage);
        }
    }

    protected abstract int getMessageLayout();

    protected abstract void setupMessageLayout(Resources res, ViewGroup panelMessage);


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int nViewId = view.getId();
            // The listener is attached only to the dismiss view, and any other id is ignored.
            if(nViewId==R.id.tv_dismiss) {
                dismiss();
            }
        }
    };
}
