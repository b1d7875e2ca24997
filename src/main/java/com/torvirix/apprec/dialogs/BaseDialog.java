/*
 * Shared base for the app's fragment dialogs. onCreate applies a frameless style and theme, and
 * onCreateDialog strips the title and makes the window pan for the soft keyboard.
 * setupGenericWidgets supplies the popup container, whose content stub subclasses fill through
 * setContentLayoutId. processInvocationArguments keeps the server context string from the
 * arguments for subclasses to use.
 */
package com.torvirix.apprec.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;

import com.torvirix.apprec.R;
import com.torvirix.common.TiBaseDialog;
import com.torvirix.common.util.TiLog;

public abstract class BaseDialog extends TiBaseDialog {

    public static final String MODULE_NAME = "BaseDialog";
    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    protected String mstrServerContext;

    public BaseDialog(String strModuleName) {
        super(strModuleName);
    }

    /* -----------------------------------------------------------------------------------------------------
     *
     *                                          dialog life cycle implementation
     *
     * -----------------------------------------------------------------------------------------------------
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect when called before onCreateDialog builds the dialog, which is
        // why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_ApprecDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set on the dialog, so it
        // is done right after creation.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // removes title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // make dialog pan when the keypad is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }


    /* -----------------------------------------------------------------------------------------------------
     *
     *                                       dialog inner workflow methods
     *
     * -----------------------------------------------------------------------------------------------------
     */
    @Override
    protected void processInvocationArguments(Bundle bundleArguments) {
        // Does not call super, and a missing key leaves the field null.
        mstrServerContext = bundleArguments.getString("_scontext");
    }

    @Override
    protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is handed back for the fragment to
        // attach; attaching it here as well would add it twice.
        return inflater.inflate(R.layout.nui_popup_container, container, false);
    }

    public void setContentLayoutId(int nContentLayoutId) {
        // A ViewStub removes itself from the hierarchy once inflated, so only the first call
        // installs content; later calls find no stub and do nothing.
        ViewStub stub = (ViewStub)mviewRoot.findViewById(R.id.stub_content);
        if(stub!=null) {
            stub.setLayoutResource(nContentLayoutId);

            stub.inflate();
        }
    }

    //--------------------------
    // Events listener methods
    //--------------------------
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        TiLog.p(LOG_BITMASK, TiLog.I, MODULE_NAME, "onCancel(): ENTER");
    }
}
