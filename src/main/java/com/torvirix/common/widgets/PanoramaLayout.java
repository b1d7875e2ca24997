/*
 * Lets the children of the top_view child react to taps even though this layout intercepts touch
 * events. On down it marks the touchable child under the finger as pressed. On move it clears that
 * mark once the finger drifts too far, and on cancel it clears it outright. On up it clicks the
 * child under the finger when the gesture was short in distance but not too brief in time.
 * getTouchedView finds that child by walking the touchables of top_view row by row, and the top
 * child reference is refreshed on every layout, which must happen before touches are handled.
 */
package com.torvirix.common.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvirix.apprec.R;

import java.util.ArrayList;

public class PanoramaLayout extends RelativeLayout {

    /**
     * Position of the last ACTION_DOWN, the reference point for the move and up distance checks.
     */
    private float mStartPositionX;
    private float mStartPositionY;

    /**
     * Child currently shown as pressed, or null. It is cleared on up, on cancel, or after a move
     * of more than 25 px.
     */
    private View mHighlightedView;
    private RelativeLayout mTopChildView;
    /**
     * Filled with top_view's hit rectangle on each layout; none of the touch handling reads it.
     */
    private Rect mTopHitRect;

    public PanoramaLayout(Context context) {
        super(context);
    }

    public PanoramaLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanoramaLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after every layout, so the top_view reference is available to getTouchedView for
        // later touch events.
        initTopChildView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a click fired on ACTION_UP returns true. All other events return false and pass on
        // to the children.
        boolean consumed = false;
        int action = event.getAction();

        switch (action) {

            // Records the start point and highlights the touchable child under it, if there is
            // one.
            case MotionEvent.ACTION_DOWN: {
                mStartPositionX = event.getX();
                mStartPositionY = event.getY();

                View touchedView = getTouchedView(event.getX(), event.getY());
                if (touchedView != null) {
                    mHighlightedView = touchedView;
                    mHighlightedView.setPressed(true);
                }
            }
            break;

            // Clears the highlight first, then decides whether this up completes a tap.
            case MotionEvent.ACTION_UP: {
                if (mHighlightedView != null) {
                    mHighlightedView.setPressed(false);
                    mHighlightedView = null;
                }

                float x = event.getX();
                float y = event.getY();
                long downTime = event.getDownTime();
                long timeNow = event.getEventTime();
                long clickDuration = (long) (timeNow - downTime);
                // Gestures of 40 ms or less between down and up are not treated as taps.
                if (clickDuration > 40) {
                    double clickDistance = Math.hypot(event.getX() - mStartPositionX, event.getY() - mStartPositionY);
                    // For example, a down at (100,100) and an up at (110,112) gives a distance of
                    // about 15.6, which is under 20, so the child under the up point is clicked.
                    if (clickDistance < 20) {
                        View touchedView = getTouchedView(x, y);
                        if (touchedView != null) {
                            touchedView.performClick();
                            consumed = true;
                        }
                    }
                }
            }
            break;

            case MotionEvent.ACTION_CANCEL: {
                if (mHighlightedView != null) {
                    mHighlightedView.setPressed(false);
                    mHighlightedView = null;
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                // Moving farther than 25 px from the down point drops the pressed state, but the
                // down point stays as the reference for the up check.
                double clickDistance = Math.hypot(event.getX() - mStartPositionX, event.getY() - mStartPositionY);
                if (mHighlightedView != null && clickDistance > 25) {
                    mHighlightedView.setPressed(false);
                    mHighlightedView = null;
                }
            }
            break;
        }

        return consumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns false, so this layout never consumes touches itself.
        return false;
    }

    /**
     * Returns the last touchable of top_view whose hit rectangle contains the point, or null if
     * none does.
     */
    private View getTouchedView(float x, float y) {
        View touchedView = null;
        ArrayList<View> views = mTopChildView.getTouchables();
        Rect r = new Rect();
        int lastRectLeft = 0, lastRectBottom = 0, height = 0;
        for (View v : views) {
            v.getHitRect(r);
            // A view left of the previous one starts a new row
            if (lastRectLeft > v.getLeft()) {
                // The bottom of the last view in the previous row is added to the y offset. For
                // example, with a first row ending at 80, a touch at y=120 is tested at y=40
                // against the views that follow.
                height += lastRectBottom;
            }
            // The parent's horizontal scroll is added to x, so the comparison is made in the
            // parent's unscrolled content coordinates.
            int scrollX = ((View)v.getParent()).getScrollX();
            if (r.contains((int) x + scrollX, (int) y - height)) {
                touchedView = v;
            }
            lastRectLeft = v.getLeft();
            lastRectBottom = v.getBottom();
        }
        return touchedView;
    }

    private void initTopChildView() {
        // Requires a RelativeLayout with id top_view inside this layout.
        mTopChildView = (RelativeLayout) this.findViewById(R.id.top_view);
        mTopHitRect = new Rect();
        mTopChildView.getHitRect(mTopHitRect);
    }

}
