/*
 * A base popup with a title, an optional name-and-image header and up to three buttons, for
 * subclasses to reuse. setupGenericWidgets inflates the shared layout and caches its views, and
 * the setters show or hide those views until onDestroyView clears them. build sizes and dims the
 * window and stores the OnClickCallback. Taps on a button or the close icon, and a cancel of the
 * dialog, reach that callback through onClick and onCancel, so build has to run before the user
 * can interact.
 */
package com.torvirix.apprec.dialogs;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.common.widgets.TiReflectingImageView;

public abstract class GenericDialog extends BaseDialog implements View.OnClickListener {
    private static final String MODULE_NAME = "GenericDialog";
    /**
     * Size of marButtons, which is indexed by BUTTON_LEFT, BUTTON_CENTER and BUTTON_RIGHT (0 to
     * 2).
     */
    private static final int	BUTTON_COUNT = 3;

    public static final int	BUTTON_LEFT = 0;
    public static final int	BUTTON_CENTER = 1;
    public static final int	BUTTON_RIGHT = 2;

    private static final float BKG_DIM_AMOUNT = 0.1f; // 10% intensity black

    protected String			mstrServerContext;

    private View				mviewTopOffset;
    private TextView			mtxtHumptyDumptyName;
    private TiReflectingImageView	mimgHumptyDumpty;
    private ImageView			mimgHumptyDumptyShadow;
    private TextView			mtxtTitle;
    /**
     * Left protected so subclasses can reach the close control; only this class registers it as a
     * click source.
     */
    protected View				mimgClosePopup;
    /**
     * Set only by build and read on every click and cancel, so a click before build has no
     * callback to reach.
     */
    private OnClickCallback		mcallbackClick;

    /**
     * Filled in setupGenericWidgets and set to null in onDestroyView, so button setters work only
     * while the view exists.
     */
    protected Button[]			marButtons;

    /**
     * onClickButton receives one of the BUTTON_* indices. onClickPopupClose covers both the close
     * icon and a cancel of the dialog.
     */
    public interface OnClickCallback {
        public void onClickButton(int nWhichButton);
        public void onClickPopupClose();
    }
    public interface GenericDialogListener {
        public void onDialogEvent(int nEventId, Bundle bundleData);
    }

    public GenericDialog(String strModuleName) {
        super(strModuleName);
    }

    @Override
    protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View	viewRoot;
        Typeface mTypeface;

        viewRoot = (View)inflater.inflate(R.layout.nui_popup_generic, container, false);

        // The font is loaded from assets on each setup and applied only to the three buttons.
        // Title and name labels keep whatever font the layout gives them.
        mTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lato-Light.ttf");

        mviewTopOffset = viewRoot.findViewById(R.id.view_top_offset);
        mtxtHumptyDumptyName = (TextView)viewRoot.findViewById(R.id.label_item_name);
        mimgHumptyDumpty = (TiReflectingImageView)viewRoot.findViewById(R.id.img_item_icon);
        mimgHumptyDumptyShadow = (ImageView)viewRoot.findViewById(R.id.img_item_shadow);

        mtxtTitle = (TextView)viewRoot.findViewById(R.id.txt_title);

        mimgClosePopup = (View)viewRoot.findViewById(R.id.img_close_popup);
        // The close icon is the one view wired here. Buttons get this listener only later, in
        // setButtonText.
        mimgClosePopup.setOnClickListener(this);

        marButtons = new Button[BUTTON_COUNT];
        marButtons[BUTTON_LEFT] = (Button)viewRoot.findViewById(R.id.btn_left);
        marButtons[BUTTON_LEFT].setTypeface(mTypeface, Typeface.NORMAL);

        marButtons[BUTTON_CENTER] = (Button)viewRoot.findViewById(R.id.btn_center);
        marButtons[BUTTON_CENTER].setTypeface(mTypeface, Typeface.NORMAL);

        marButtons[BUTTON_RIGHT] = (Button)viewRoot.findViewById(R.id.btn_right);
        marButtons[BUTTON_RIGHT].setTypeface(mTypeface, Typeface.NORMAL);

        return viewRoot;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops every cached view so the fragment holds no reference to the destroyed hierarchy.
        // Any setter called after this, before views are set up again, finds null fields.
        mviewTopOffset = null;
        mtxtHumptyDumptyName = null;
        mimgHumptyDumpty = null;
        mimgHumptyDumptyShadow = null;
        mtxtTitle = null;
        mimgClosePopup = null;
        marButtons = null;
    }
    /**
     * Window size and dim are applied before the callback is stored. The dim uses the fixed
     * BKG_DIM_AMOUNT, so callers choose only the size.
     */
    public void build(Window window, int nWidth, int nHeight, OnClickCallback callback) {

        setDimensionsAndDim(window, nWidth, nHeight, BKG_DIM_AMOUNT);

        mcallbackClick = callback;
    }
    /**
     * A button is made visible and registered for clicks only here. A button that never gets text
     * therefore never reports to onClick. nWhichButton must be 0 to 2, or the array access throws.
     */
    public void setButtonText(int nWhichButton, CharSequence strText) {

        Button	btn = marButtons[nWhichButton];

        if (btn != null) {
            btn.setText(strText);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
        }
    }
    /**
     * There is no null check, unlike setButtonText, so the index must be 0 to 2 and the views must
     * exist.
     */
    public void setButtonEnabled(int nWhichButton, boolean bEnabled) {
        marButtons[nWhichButton].setEnabled(bEnabled);
    }
    public void setContentTitle(int nTitleResId) {

        String	strTitle = mContext.getString(nTitleResId);

        if (strTitle != null) {
            // The title is upper-cased with the default locale, so the resource text "Invite"
            // shows as "INVITE".
            mtxtTitle.setText(strTitle.toUpperCase());
            mtxtTitle.setVisibility(View.VISIBLE);
        } else {
            mtxtTitle.setVisibility(View.GONE);
        }
    }
    /**
     * A null title hides the title view instead of showing empty text.
     */
    public void setContentTitle(CharSequence csTitle) {

        if (csTitle != null) {
            String	str = csTitle.toString();

            mtxtTitle.setText(str.toUpperCase());
            mtxtTitle.setVisibility(View.VISIBLE);
        } else {
            mtxtTitle.setVisibility(View.GONE);
        }
    }
    public void setHumptyDumptyName(String strText) {

        if (strText != null) {
            mviewTopOffset.setVisibility(View.VISIBLE);
            mtxtHumptyDumptyName.setText(strText);
            // A TextView only runs a marquee while selected, so this lets a long name scroll if
            // the layout ellipsizes it that way.
            mtxtHumptyDumptyName.setSelected(true);
            mtxtHumptyDumptyName.setVisibility(View.VISIBLE);
        } else {
            // mviewTopOffset is shared with both image setters, so whichever of these runs last
            // decides whether the offset shows.
            mviewTopOffset.setVisibility(View.GONE);
            mtxtHumptyDumptyName.setVisibility(View.GONE);
        }
    }
    public void setHumptyDumptyImage(int nPlaceholderResId, String strImageUrl, String strFilenamePrefix) {

        // Only the URL picks the branch. A null URL hides the icon, shadow and offset even when a
        // placeholder id is passed.
        if (strImageUrl != null) {

            mviewTopOffset.setVisibility(View.VISIBLE);
            mimgHumptyDumpty.setImageResource(nPlaceholderResId);
            mimgHumptyDumpty.setImageUrl(0, strImageUrl, strFilenamePrefix);
            mimgHumptyDumpty.setVisibility(View.VISIBLE);
            mimgHumptyDumptyShadow.setVisibility(View.VISIBLE);
        } else {
            mviewTopOffset.setVisibility(View.GONE);
            mimgHumptyDumpty.setVisibility(View.GONE);
            mimgHumptyDumptyShadow.setVisibility(View.GONE);
        }
    }
    /**
     * Shows a ready drawable with no download. It mirrors the URL variant's show and hide of the
     * icon, shadow and offset.
     */
    public void setHumptyDumptyImage(Drawable drawable) {

        if (drawable != null) {
            mviewTopOffset.setVisibility(View.VISIBLE);
            mimgHumptyDumpty.setImageDrawable(drawable);
            mimgHumptyDumpty.setVisibility(View.VISIBLE);
            mimgHumptyDumptyShadow.setVisibility(View.VISIBLE);
        } else {
            mviewTopOffset.setVisibility(View.GONE);
            mimgHumptyDumpty.setVisibility(View.GONE);
            mimgHumptyDumptyShadow.setVisibility(View.GONE);
        }
    }
    /**
     * Button callbacks
     */
    @Override
    public void onClick(View view) {

        // Maps view ids to BUTTON_* indices for the callback. Views with any other id are ignored.
        int	nViewId = view.getId();

        if (nViewId == R.id.btn_left) {
            mcallbackClick.onClickButton(BUTTON_LEFT);
        } else if (nViewId == R.id.btn_center) {
            mcallbackClick.onClickButton(BUTTON_CENTER);
        } else if (nViewId == R.id.btn_right) {
            mcallbackClick.onClickButton(BUTTON_RIGHT);
        } else if (nViewId == R.id.img_close_popup) {
            mcallbackClick.onClickPopupClose();
        }
    }
    /**
     * A cancel, such as a back press, is reported to the callback the same way as a tap on the
     * close icon.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        mcallbackClick.onClickPopupClose();
    }
}
