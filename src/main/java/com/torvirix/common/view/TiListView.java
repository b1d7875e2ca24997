package com.torvirix.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that reports changes of its scroll position, as a percentage of the
 * scroll range, to a replaceable {@link TiView.OnScrollChangedListener}.
 */
public class TiListView extends ListView {
    private static final String MODULE_NAME = "TiListView";

    private TiView.OnScrollChangedListener mOnScrollChangedListener;
    private int mnScrollRangeY;
    /**
     * Last percentage reported; it starts at 0.
     */
    private int mnLastScrollY;



    public TiListView(Context context) {
        super(context);
    }

    public TiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TiListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    public void setOnScrollChangedListener(TiView.OnScrollChangedListener onScrollChangedListener) {
        mOnScrollChangedListener = onScrollChangedListener;
    }



    /**
     * Turns the offset into a percentage of the range stored by computeVerticalScrollRange. Until
     * that range is non-zero, the position counts as 0.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        final int nOffset = super.computeVerticalScrollOffset();
        final int nScrollY;

        if (mnScrollRangeY != 0) {
            // Integer division truncates: offset 250 in range 1000 gives 25, and offset 999 gives
            // 99.
            nScrollY = nOffset * 100 / mnScrollRangeY;
        }
        else {
            nScrollY = 0;
        }

        // The listener fires only when the percentage changes, and it gets 0 for both X values.
        if (nScrollY != mnLastScrollY) {
            if (mOnScrollChangedListener != null) {
                /* The reported position is pushed 10 further in the scroll direction. */
                if (nScrollY > mnLastScrollY) {
                    mOnScrollChangedListener.onScrollContent(0, nScrollY + 10, 0, mnLastScrollY);
                }
                else {
                    mOnScrollChangedListener.onScrollContent(0, nScrollY - 10, 0, mnLastScrollY);
                }
            }
            mnLastScrollY = nScrollY;
        }
        return nOffset;
    }

    @Override
    protected int computeVerticalScrollRange() {
        /* Simply bypass the feedback from "super.computeVerticalScrollRange"; put it to the accessible member field by having to use the value */
        mnScrollRangeY = super.computeVerticalScrollRange();
        return mnScrollRangeY;
    }
}
