/*
 * Extends WebView with two hooks set after construction: a flag that, when cleared, routes each
 * touch through a GestureDetector that claims double-tap gestures, and a listener that hears every
 * scroll change. Each constructor runs init(), so the detector exists before any touch arrives.
 */
package com.torvirix.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.torvirix.common.view.TiView;

/**
 * WebView that can refuse double taps (so a double tap does not zoom the page) and reports its
 * scrolling to a TiView.OnScrollChangedListener.
 */
public class SafeWebView extends WebView
{
    private boolean mbEnableDoubleTap = true;
    private TiView.OnScrollChangedListener mOnScrollChangedListener;
    private GestureDetector mGestureDetector;

    public SafeWebView(Context context)
    {
        super(context);
        init(context);
    }

    public SafeWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SafeWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        // Claims the events of a second tap, so they are kept from the WebView while double taps
        // are disabled.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // Returning true marks the double tap as handled, so the detector's onTouchEvent
                // reports the event as consumed.
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e)
            {
                // The same for each event inside the double tap, such as the moves and the lift of
                // the second tap.
                return true;
            }
        });
    }

    public void setEnableDoubleTap(boolean bEnableDoubleTap)
    {
        mbEnableDoubleTap = bEnableDoubleTap;
    }

    public void setOnScrollChangedListener(TiView.OnScrollChangedListener listener)
    {
        mOnScrollChangedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees events only while double taps are disabled; any event it does not
        // claim, such as a single tap or a scroll, still goes on to the WebView.
        if (!mbEnableDoubleTap && mGestureDetector.onTouchEvent(event))
        {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // The WebView handles the scroll first; the listener then gets the new offsets (l, t) and
        // the old ones (oldl, oldt), and with no listener set nothing more happens.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null)
        {
            mOnScrollChangedListener.onScrollContent(l, t, oldl, oldt);
        }
    }
}
