/*
 * An EditText with two optional behaviours. It can clear its hint while focused and restore it on
 * focus loss. It can also report the back key's release to a listener before the input method
 * handles it. Both stay off until their setters are called.
 */
package com.torvirix.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public class TiEditText extends EditText {

    public interface OnBackButtonClickListener {
        public void onBackButtonClickListener(TextView v);
    }

    /**
     * Captured on each focus gain while hiding is on; null until then.
     */
    private CharSequence mcsLastHint;
    private boolean mbHideHintOnFocus;

    private OnBackButtonClickListener mOnBackButtonClickListener;



    public TiEditText(Context context) {
        super(context);
    }

    public TiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    protected void onFocusChanged(boolean bFocused, int nDirection, Rect previouslyFocusedRect) {
        super.onFocusChanged(bFocused, nDirection, previouslyFocusedRect);

        // If hiding is switched on while the field already has focus, the next focus loss restores
        // mcsLastHint, null at first, which clears the hint.
        if (mbHideHintOnFocus) {
            if (bFocused) {
                mcsLastHint = getHint();
                setHint(null);
            }
            else {
                setHint(mcsLastHint);
            }
        }
    }



    public void setHideHintOnFocus(boolean bHideHintOnFocus) {
        mbHideHintOnFocus = bHideHintOnFocus;
    }

    public void setOnBackButtonClickListener(OnBackButtonClickListener pOnBackButtonClickListener) {
        mOnBackButtonClickListener = pOnBackButtonClickListener;
    }



    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        /* Reports the release of the back key before the input method handles it */
        boolean bHandled;
        // Only the release is reported; the press goes to super. Returning false leaves the event
        // unconsumed, so the input method still acts on it after the listener runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnBackButtonClickListener != null) {
                mOnBackButtonClickListener.onBackButtonClickListener(this);
            }
            bHandled = false;
        }
        else {
            bHandled = super.onKeyPreIme(keyCode, event);
        }
        return bHandled;
    }
}
