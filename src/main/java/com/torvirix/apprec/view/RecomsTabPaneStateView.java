package com.torvirix.apprec.view;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Pane-state view for the recommendations progress type of a web panorama
 * (PROGRESSBAR_TYPE_RECOMMENDATIONS in WebPanoramaActivity).
 */
public class RecomsTabPaneStateView extends GenericDataPaneStateView
{
    public RecomsTabPaneStateView(Context context, ViewGroup panel, int nDataPaneViewId)
    {
        super(context, panel, nDataPaneViewId);
    }
}
