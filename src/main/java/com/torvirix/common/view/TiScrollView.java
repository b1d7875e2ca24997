/*
 * A ScrollView that forwards each scroll change, as pixel offsets, to at most one listener of the
 * callback type declared in TiView.
 */
package com.torvirix.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class TiScrollView extends ScrollView {
    private TiView.OnScrollChangedListener mOnScrollChangedListener;



    public TiScrollView(Context context) {
        super(context);
    }

    public TiScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TiScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    /**
     * Replaces any earlier listener; passing null stops the reports.
     */
    public void setOnScrollChangedListener(TiView.OnScrollChangedListener onScrollChangedListener) {
        mOnScrollChangedListener = onScrollChangedListener;
    }



    /**
     * Hands the raw pixel positions straight to the listener, unlike TiListView, which reports
     * percentages. With no listener set, only the standard handling runs.
     */
    @Override
    protected void onScrollChanged(int nScrollXPos, int nScrollYPos, int nPrevScrollXPos, int nPrevScrollYPos) {
        // Called first so the standard scroll handling finishes before the listener sees the new
        // positions.
        super.onScrollChanged(nScrollXPos, nScrollYPos, nPrevScrollXPos, nPrevScrollYPos);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollContent(nScrollXPos, nScrollYPos, nPrevScrollXPos, nPrevScrollYPos);
        }
    }
}
