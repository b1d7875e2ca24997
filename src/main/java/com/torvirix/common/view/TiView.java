package com.torvirix.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * @see View
 *
 * Holds the scroll callback shared by the scrolling views of this package.
 *
 * @see TiListView
 * @see TiScrollView
 */
public class TiView extends View {

    /**
     * Callback for scrolling events.
     */
    public interface OnScrollChangedListener {
        /**
         * X and Y are pixels when sent by TiScrollView. TiListView passes 0 for both X values and
         * Y as a percentage.
         */
        public void onScrollContent(int nScrollXPos, int nScrollYPos, int nPrevScrollXPos, int nPrevScrollYPos);
    }



    public TiView(Context context) {
        super(context);
    }

    public TiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



}
