/*
 * Shows a frameless dialog asking the user to rate the app. Its message is built from three string
 * resources, and the middle one embeds a clickable mailto link to the support address. newInstance
 * takes no arguments, so processInvocationArguments has nothing to read. The overridden base-class
 * hooks size the window, inflate the popup layout and attach one shared listener to two buttons.
 * "Rate us" dismisses the dialog and opens a store URI built from the app's own package name,
 * while "no thanks" only dismisses.
 */
package com.torvirix.apprec.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.common.TiBaseDialog;

public class RateUsRequestDialog extends TiBaseDialog {

	/**
	 * Identifier handed to the base dialog class through the constructor.
	 */
	public static final String MODULE_NAME = "dlg_rate_us";

//-----------------------------------------------------------------------------
	private static final String TEMPLATE_MAILTO = "<a href=\"mailto:%1$s\">%2$s</a>";
	
//-----------------------------------------------------------------------------
	public RateUsRequestDialog() {
		super(MODULE_NAME);
	}
//-----------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// DialogFragment styles only take effect if set before the dialog is created, hence
		// onCreate. STYLE_NO_FRAME drops the platform frame and leaves the look to the app's
		// dialog theme.
		setStyle(STYLE_NO_FRAME, R.style.Theme_ApprecDialog);
	}
	
//-----------------------------------------------------------------------------
	public static RateUsRequestDialog newInstance() {
		// No arguments bundle is attached, which is why processInvocationArguments below is empty.
		RateUsRequestDialog dlgReview =
			new RateUsRequestDialog();
		
		return (dlgReview);
	}
	
//-----------------------------------------------------------------------------
	@Override
	protected void processInvocationArguments(Bundle bundleArguments) {
	}
	
//-----------------------------------------------------------------------------
	@Override
	protected void setupWindow(Window window) {
		Resources res = mContext.getResources();

		final int WIDTH_FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;
		final int HEIGHT_TO_FIT = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		// The window spans the full width and wraps its content in height; 0.30f is the value
		// given to setDimensionsAndDim for dimming.
		setDimensionsAndDim(window, WIDTH_FILL_PARENT, HEIGHT_TO_FIT, 0.30f);
	}
	
//-----------------------------------------------------------------------------	
	@Override
	protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With attachToRoot false the inflated view is returned unattached, so the dialog can add
		// it itself. Passing true would add it to container and return container instead.
		View viewRoot = inflater.inflate(R.layout.nui_popup_rate_us, container, false);  //pay attention to -false-
		return (viewRoot);
		
	} //setupGenericWidgets



//-----------------------------------------------------------------------------
	@Override
	protected void setupWidgets(Bundle savedInstanceState) {

		final Resources res = mContext.getResources();

		TextView tvRateMsg1 = (TextView) findViewById(R.id.tv_rate_msg_1);

		//---------------------------------------------------------------------
		String strAppName = res.getString(R.string.app_name);
		// The support address fills both slots of TEMPLATE_MAILTO, so an address S becomes <a
		// href="mailto:S">S</a>, with S as both link target and visible text.
		String strFeedbackEmail = res.getString(R.string.technical_support_email);
		String strMailtoFeedbackEmail =
			String.format(TEMPLATE_MAILTO, strFeedbackEmail, strFeedbackEmail);
		String strTemp = res.getString(R.string.message_rate_us1, strAppName);  //pay attention to which argument is referred for which %n$s
		// The app name is substituted first and the result is then parsed, so any markup in the
		// resource becomes styled spans.
		CharSequence csRateUs1 = Html.fromHtml(strTemp);
		
		// The anchor markup is passed in as a format argument and only parsed afterwards, which
		// turns it into a link span inside the second paragraph.
		CharSequence csRateUs2 = Html.fromHtml(res.getString(R.string.message_rate_us2, strMailtoFeedbackEmail));
		// The third part is used as a plain string and is not run through Html.fromHtml.
		CharSequence csRateUs3 = res.getString(R.string.message_rate_us3);

		// TextUtils.concat keeps the spans of each part, so the link survives the joining; the
		// parts are separated by blank lines.
		CharSequence csRateUs = TextUtils.concat(csRateUs1, "\n\n", csRateUs2, "\n\n", csRateUs3);
		
		// Without LinkMovementMethod the mailto span would be drawn but taps on it would not open
		// anything.
		tvRateMsg1.setMovementMethod(LinkMovementMethod.getInstance());
		tvRateMsg1.setText(csRateUs, TextView.BufferType.SPANNABLE);
		
		//---------------------------------------------------------------------
		View tvNoThanks = findViewById(R.id.tv_no_thanks);
		View tvRateUs = findViewById(R.id.tv_rate_us);

		// Both buttons share one listener, which tells them apart by view id.
		tvNoThanks.setOnClickListener(mOnClickListener);
		tvRateUs.setOnClickListener(mOnClickListener);

		//---------------------------------------------------------------------
		String strAppreciate = res.getString(R.string.app_name);
		// The header resource is formatted with the app name, read again into strAppreciate.
		String strHeader = res.getString(R.string.label_feedback, strAppreciate);

		TextView tvHeader = (TextView) findViewById(R.id.tv_header_text);
		tvHeader.setText(strHeader);
		
	} //setupWidgets
	
//-----------------------------------------------------------------------------
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {

			final int id = v.getId();
			
			if ( (id == R.id.tv_no_thanks) ){
				dismiss();
			}
			else if ( (id == R.id.tv_rate_us) ){
				// The dialog is dismissed before leaving for the store, so it is not left showing
				// when the user returns.
				dismiss();
				gotoMarketForFeedback();
			}
		}
	};

//-----------------------------------------------------------------------------
	protected void gotoMarketForFeedback() {

		// The context comes from getContext() here, not from the mContext field used by the setup
		// hooks.
		Context context = getContext();
		String strPackageName = context.getPackageName();
		// The string resource takes the package name as its argument to form the store URI. If no
		// installed app handles it, startActivity throws ActivityNotFoundException, caught below.
		String strAppreciateUrl = context.getString(R.string.technical_market_query_package_device, strPackageName);
		// ACTION_VIEW lets whichever installed app claims the URI open it.
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strAppreciateUrl));
		try {
			context.startActivity(viewIntent);
		} catch (ActivityNotFoundException e) {
			// No app can open the store link; nothing more to do.
		}
		
	} //gotoMarketForFeedback

} //RateUsRequestDialog
