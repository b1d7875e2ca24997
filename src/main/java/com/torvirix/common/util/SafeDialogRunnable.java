/*
 * Runnable that calls the subclass's runWithValidContext only while the given dialog still returns
 * a non-null context, so posted work does nothing once the dialog has none.
 */
package com.torvirix.common.util;

import android.content.Context;

import com.torvirix.common.TiBaseDialog;

public abstract class SafeDialogRunnable implements Runnable
{
    private TiBaseDialog mDialog;
    
    public SafeDialogRunnable(TiBaseDialog dialog)
    {
        mDialog = dialog;
    }

    @Override
    public void run()
    {
        Context context = mDialog.getContext();
        
        if (context != null)
        {
            runWithValidContext();
        }
    }

    /**
     * Run this method here instead of the usual {@link Runnable#run()}.
     */
    abstract public void runWithValidContext();
}
