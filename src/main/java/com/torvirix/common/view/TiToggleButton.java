/*
 * The hint is recomputed at the end of each constructor and after each setChecked, so it follows
 * the checked state from creation on.
 */
package com.torvirix.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * @see ToggleButton
 *
 * A {@link ToggleButton} whose hint is kept in sync with the text of the other state.
 */
public class TiToggleButton extends ToggleButton {



    public TiToggleButton(Context context) {
        super(context);
        syncHintState();
    }

    public TiToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        syncHintState();
    }

    public TiToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        syncHintState();
    }



    @Override
    public void setChecked(boolean bToggled) {
        super.setChecked(bToggled);
        syncHintState();
    }



    private void syncHintState() {
        final boolean bIsChecked = isChecked();
        final CharSequence csHint;

        // Checked yields the off label and unchecked the on label. For example, with labels "ON"
        // and "OFF", a checked button gets the hint "OFF".
        if (bIsChecked) {
            csHint = getTextOff();
        }
        else {
            csHint = getTextOn();
        }

        // A null label still replaces the old hint, so the previous state's text is not left
        // behind.
        if (csHint != null) {
            setHint(csHint);
        }
        else {
            setHint("");
        }
    }
}
