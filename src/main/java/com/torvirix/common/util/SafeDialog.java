/*
 * Dialog fragment whose dismiss swallows any exception thrown by the base dismiss instead of
 * crashing.
 */
package com.torvirix.common.util;

import android.support.v4.app.DialogFragment;

public class SafeDialog extends DialogFragment
{
    @Override
    public void dismiss()
    {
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
