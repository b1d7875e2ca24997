package com.torvirix.apprec.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torvirix.apprec.R;
import com.torvirix.common.view.TiBaseDataPaneStateView;

/**
 * Pane-state view of the app's panels. The communication-error state shows the panel's
 * panel_comm_error; the owner of the panel sets its click listener for retries.
 */
public class GenericDataPaneStateView extends TiBaseDataPaneStateView
{
    public GenericDataPaneStateView(Context context, ViewGroup panel, int nDataPaneViewId)
    {
        super(context, panel, nDataPaneViewId);
    }

    @Override
    protected View getCommErrorPanel(ViewGroup panel)
    {
        return panel.findViewById(R.id.panel_comm_error);
    }
}
