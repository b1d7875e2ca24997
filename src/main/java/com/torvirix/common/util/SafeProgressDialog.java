package com.torvirix.common.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog whose dismiss never crashes the app, e.g. when its activity has already gone.
 */
public class SafeProgressDialog extends ProgressDialog
{
    public SafeProgressDialog(Context context)
    {
        super(context);
    }

    @Override
    public void dismiss()
    {
        // Any exception from dismissing is swallowed instead of crashing the app.
        try
        {
            super.dismiss();
        }
        catch (Exception e)
        {
            // Do nothing; do not crash
        }
    }
}
