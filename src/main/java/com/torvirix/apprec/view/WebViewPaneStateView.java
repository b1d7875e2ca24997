/*
 * A pane state view that refuses to go straight from the communication-error state to displaying
 * data, and that hides its data pane without giving up the pane's layout space.
 */
package com.torvirix.apprec.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class WebViewPaneStateView extends GenericDataPaneStateView
{
    public WebViewPaneStateView(Context context, ViewGroup panel,
            int nDataPaneViewId)
    {
        super(context, panel, nDataPaneViewId);
    }

    @Override
    public int setState (int nStateNew)
    {
        // The current state is returned unchanged, so the caller gets back the state that is still
        // in effect.
        if (nStateNew == STATE_DISPLAY_DATA && mnStateCurrent == STATE_COMM_ERROR)
        {
            // the data state is ignored while in the error state
            return mnStateCurrent;
        }
        else
            return super.setState(nStateNew);
    }

    @Override
    protected void setDataPaneVisibility(boolean bIsVisible)
    {
        // INVISIBLE rather than GONE keeps the pane's layout space, and a null data pane is
        // skipped.
        if (mpaneData != null)
            mpaneData.setVisibility(bIsVisible ? View.VISIBLE : View.INVISIBLE);
    }

}
