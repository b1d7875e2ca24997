package com.torvirix.apprec.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;

import com.torvirix.apprec.R;

/**
 * Plain Dialog base that keeps its own argument bundle across recreation and hands show and
 * dismiss events to an optional listener.
 */
public abstract class BaseThirdPartyDialog extends Dialog implements DialogInterface.OnShowListener,
                                                                     DialogInterface.OnDismissListener {

    public interface OnDialogEventsListener {
        public void onDialogShow(DialogInterface dialog);
        public void onDialogDismiss(DialogInterface dialog);
    }

    //--------------------------
    // Constants
    //--------------------------
    private static final String   BUNDLE_KEY_ARGUMENTS                      = "torvirix:dialogArguments";

    //--------------------------
    // Working variable
    //--------------------------
    private Bundle mbundleArguments;
    private OnDialogEventsListener mOnDialogEventsListener;

    //--------------------------
    // Dialog Life cycle
    //--------------------------
    /**
     * Constructor
     * @param context
     */
    public BaseThirdPartyDialog(Context context) {
        super(context);
    }
    /**
     * Constructor
     * @param context
     * @param theme
     */
    public BaseThirdPartyDialog(Context context, int theme) {
        super(context, theme);
    }
    /**
     * Constructor
     * @param context
     * @param cancelable
     * @param cancelListener
     */
    protected BaseThirdPartyDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupWindow runs before setContentView because window features cannot be requested once
        // content is set. Overrides must keep their requestFeature calls in setupWindow.
        Window window = getWindow();
        if(window!=null) {
            setupWindow(window);
        }
        setContentView(R.layout.nui_popup_container);

        //------------------------------------
        // Recovering the instance state after screen rotation changes
        //------------------------------------
        if (savedInstanceState != null) {
            // A saved bundle replaces any arguments set before onCreate.
            mbundleArguments  = savedInstanceState.getBundle(BUNDLE_KEY_ARGUMENTS);
        }

        // Without arguments processInvocationArguments is skipped, yet setupWidgets still runs, so
        // subclasses must cope with unset fields.
        if(mbundleArguments !=null) {
            // process the dialog main arguments
            processInvocationArguments(mbundleArguments);
        }

        setupWidgets(savedInstanceState);
    }

    protected void setupWindow(Window window) {

        // removes status bar
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set metrics
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        // removes title bar
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // make dialog pan when the keypad is shown
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Call this instead of show() so that showing and dismissal reach onShow and onDismiss and,
     * from there, the listener.
     */
    public void showDialog(Activity activity) {
        //--------------------------
        // prepares the Dialog
        //--------------------------

        // 1 - set the host activity
        setOwnerActivity(activity);

        // 2 - make it cancelable
        setCancelable(true);

        // 3 - enable on show and on dismiss callbacks
        setOnShowListener(this);
        setOnDismissListener(this);

        // 4 - show it
        show();
    }

    //-------------
    // Configuration
    //-------------

    protected abstract void processInvocationArguments(Bundle bundleArguments);
    protected abstract void setupWidgets(Bundle savedInstanceState);

    //-------------
    // Getters / Setters
    //-------------
    public void setArguments(Bundle bundleArguments) {
        // Must be called before the dialog is created, since onCreate is where the bundle is
        // processed.
        mbundleArguments = bundleArguments;
    }

    public void setDialogEventsListener(OnDialogEventsListener listener) {
        mOnDialogEventsListener = listener;
    }

    //-------------
    // Callbacks implementation
    //-------------

    @Override
    public void onShow(DialogInterface dialog) {
        // Forwarded only when a listener is set; otherwise nothing is reported.
        if(mOnDialogEventsListener!=null) {
            mOnDialogEventsListener.onDialogShow(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(mOnDialogEventsListener!=null) {
            mOnDialogEventsListener.onDialogDismiss(dialog);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The arguments are stored even when null, so a restore without arguments stays without
        // them.
        Bundle bundle = super.onSaveInstanceState();

        //------------------------------------
        // Saving instance state for  arguments
        //------------------------------------
        bundle.putBundle(BUNDLE_KEY_ARGUMENTS  , mbundleArguments);

        return bundle;
    }

    //-------------
    // Workflow
    //-------------
    public void setContentLayoutId(int nContentLayoutId) {
        // The same one-shot ViewStub rule applies: only the first call inflates.
        ViewStub stub = (ViewStub)findViewById(R.id.stub_content);
        if(stub!=null) {
            stub.setLayoutResource(nContentLayoutId);

            stub.inflate();
        }
    }
}
