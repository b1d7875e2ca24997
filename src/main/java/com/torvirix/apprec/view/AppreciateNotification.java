/*
 * Shows a system notification with a ticker, title, text, optional scaled large icon, sound and
 * vibration, all taken from the caller and the default preferences. It also works out text colors
 * that fit the system notification background. These colors are cached in the "notifications"
 * preferences by a fallback chain that runs once, and are later read when a custom RemoteViews is
 * built with up to three images and badges.
 */
package com.torvirix.apprec.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.TiNotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.msgs.elements.NotificationImage;
import com.torvirix.common.util.TiLog;

import java.util.ArrayList;

public class AppreciateNotification {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String PLACEHOLDER_TITLE = "PH_TITLE";
	private static final String PLACEHOLDER_TEXT = "PH_TEXT";
	public static final String PREFERENCE_FILE = "notifications";
	private static final String PREF_TITLE_COLOR = "titleColor";
	private static final String PREF_TEXT_COLOR = "textColor";
	private Context mContext;
	private SharedPreferences mPrefs;

	private static final String MODULE_NAME = "AppreciateNotification";

	private ArrayList<NotificationImage> marImages;
	private String mstrTitle;
	private String mstrMessage;

	public AppreciateNotification(Context c) {
		mContext = c;

		mPrefs = mContext.getSharedPreferences(PREFERENCE_FILE,
		    Context.MODE_PRIVATE);
		// Colors are computed only while the text color key is absent, and retrieveColors always
		// stores it, so this work happens once per install.
		if (!mPrefs.contains(PREF_TEXT_COLOR)) {
			retrieveColors();
		}
	}

	private void retrieveColors() {
		// Each method below writes both color keys, and the commit in finally saves whichever
		// method succeeded, with white as the last resort.
		SharedPreferences.Editor editor = mPrefs.edit();
		try {
			// first method - inflate the default notification layout and try getting
			// text color
			int colorTitle = extractColorsFromLayout("title");
			int colorText = extractColorsFromLayout("text");
			editor.putInt(PREF_TITLE_COLOR, colorTitle);
			editor.putInt(PREF_TEXT_COLOR, colorText);
		} catch (Exception ignore) {
			try {
				// second method - draw the notification background and pick a text
				// color that contrasts with it
				int textColor = retrieveFromBackgroundColor();
				editor.putInt(PREF_TEXT_COLOR, textColor);
				editor.putInt(PREF_TITLE_COLOR, textColor);
			} catch (Exception ignore2) {
				// fall-back plan
				editor.putInt(PREF_TEXT_COLOR, Color.WHITE);
				editor.putInt(PREF_TITLE_COLOR, Color.WHITE);
			}
		} finally {
			editor.commit();
		}
	}

	/**
	 * Inflates the platform's notification layout, found by name, and reads the default color of
	 * the TextView with the given id. Any failure, including a missing layout, a zero id or a null
	 * view, surfaces as an exception that makes retrieveColors move on to its next method.
	 */
	private int extractColorsFromLayout(String strViewId) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources res = Resources.getSystem();
		int nResId = res.getIdentifier("status_bar_latest_event_content",
				"layout", "android");
		View viewLayout = inflater.inflate(nResId, null);
		if (viewLayout == null) {
			throw new NullPointerException(
					"Failed to retrieve text color - move to next method please");
		}
		nResId = res.getIdentifier(strViewId, "id", "android");
		if (nResId == 0) {
			throw new NullPointerException("Couldn't find identifier");
		}

		TextView tv = (TextView) viewLayout.findViewById(nResId);
		return (tv.getTextColors().getDefaultColor());
	}

	/**
	 * Draws the platform status bar item background into a 400x200 bitmap and samples its center
	 * pixel. It compares the pixel's integer distance to Color.BLACK with its distance to
	 * Color.WHITE, which is -1, so adding 1 is that distance. A pure black pixel gives 0 against
	 * 16777215, so the text becomes white; otherwise it becomes black.
	 */
	private int retrieveFromBackgroundColor() {
		Drawable d = mContext.getResources().getDrawable(
				android.R.drawable.status_bar_item_background);
		int nWidth = 400;
		int nHeight = 200;
		Bitmap bmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		d.setBounds(0, 0, nWidth, nHeight);
		d.draw(canvas);

		if (bmp == null) {
			throw new NullPointerException(
					"Failed to retrieve text color from background. Sorry...");
		}

		int nColor = bmp.getPixel(200, 100);
		return (Math.abs(nColor - Color.BLACK) < Math.abs(nColor + 1) ? Color.WHITE
				: Color.BLACK);
	}

	/**
	 * Walks the view tree depth first and stores the text color of the labels whose text equals a
	 * placeholder string, recursing into nested groups.
	 */
	private void extractColorsFromViewGroup(ViewGroup panel,
			SharedPreferences.Editor editor) {
		int nChildCount = panel.getChildCount();
		for (int i = 0; i < nChildCount; ++i) {
			View view = panel.getChildAt(i);
			if (view instanceof TextView) {
				TextView label = (TextView) view;
				String strText = label.getText().toString();

				if (PLACEHOLDER_TITLE.equals(strText)) {
					int nColorTitle = label.getTextColors().getDefaultColor();
					editor.putInt(PREF_TITLE_COLOR, nColorTitle);
				}

				else if (PLACEHOLDER_TEXT.equals(strText)) {
					int nColorText = label.getTextColors().getDefaultColor();
					editor.putInt(PREF_TEXT_COLOR, nColorText);
				}
			}

			else if (view instanceof ViewGroup) {
				extractColorsFromViewGroup((ViewGroup) view, editor);
			}
		}
	}

	private void extractColorsByInflation() {
		try {
			Notification notification = new Notification();
			notification.setLatestEventInfo(mContext, PLACEHOLDER_TITLE,
					PLACEHOLDER_TEXT, null);
			ViewGroup panelNotification = (ViewGroup) notification.contentView
					.apply(mContext, null);

			SharedPreferences.Editor editor = mPrefs.edit();
			extractColorsFromViewGroup(panelNotification, editor);
			editor.commit();
			panelNotification.removeAllViews();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a custom content view that first hides all three image panels and both text views,
	 * then shows only what is present. The background color comes from the system UI package on
	 * SDK levels above 8, and stays black if that lookup fails.
	 */
	private RemoteViews getNotificationView() {
		RemoteViews viewContent = new RemoteViews(mContext.getPackageName(),
		    R.layout.nui_include_notification_images_text_layout);

		int[] arPanelsResIds = new int[] { R.id.panel_image1, R.id.panel_image2,
		    R.id.panel_image3 };
		int[] arIconsResIds = new int[] { R.id.notification_img1,
		    R.id.notification_img2, R.id.notification_img3 };
		int[] arTopLeftBadgesResIds = new int[] { R.id.notification_badge1_top_left,
		    R.id.notification_badge2_top_left, R.id.notification_badge3_top_left };
		int[] arTopRightBadgesResIds = new int[] {
		    R.id.notification_badge1_top_right, R.id.notification_badge2_top_right,
		    R.id.notification_badge3_top_right };
		int[] arBottomLeftBadgesResIds = new int[] {
		    R.id.notification_badge1_bottom_left,
		    R.id.notification_badge2_bottom_left,
		    R.id.notification_badge3_bottom_left };
		int[] arBottomRightBadgesResIds = new int[] {
		    R.id.notification_badge1_bottom_right,
		    R.id.notification_badge2_bottom_right,
		    R.id.notification_badge3_bottom_right };

		if (Build.VERSION.SDK_INT > 8) {
			PackageManager pm = mContext.getPackageManager();
			int nColor = Color.BLACK;
			try {
				Resources res = pm
						.getResourcesForApplication("com.android.systemui");
				int nResId = res
						.getIdentifier(
								"com.android.systemui:drawable/notification_item_background_color",
								null, null);
				nColor = res.getColor(nResId);
			} catch (Exception ignore) {
				// no need to do anything. Leave default black
			}
			viewContent.setInt(R.id.panel_root, "setBackgroundColor", nColor);
		}

		viewContent.setViewVisibility(arPanelsResIds[0], View.GONE);
		viewContent.setViewVisibility(arPanelsResIds[1], View.GONE);
		viewContent.setViewVisibility(arPanelsResIds[2], View.GONE);
		viewContent.setViewVisibility(R.id.notification_header_text, View.GONE);
		viewContent.setViewVisibility(R.id.notification_text, View.GONE);

		// A null list counts as zero images and at most three are shown, so a list of five fills
		// slots 0 to 2 and ignores the rest.
		int nImagesCount = marImages == null ? 0 : marImages.size();
		if (nImagesCount > 3) {
			nImagesCount = 3;
		}

		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
		    "getNotificationView(): Message has %d icons", nImagesCount);
		for (int i = 0; i < nImagesCount; ++i) {
			NotificationImage img = marImages.get(i);
			viewContent.setImageViewBitmap(arIconsResIds[i], img.getImage());
			viewContent.setViewVisibility(arPanelsResIds[i], View.VISIBLE);
			viewContent.setViewVisibility(arIconsResIds[i], View.VISIBLE);

			// A badge resource id of 0 means no badge, and that badge view's visibility is left as
			// it is.
			if (img.getTopLeftBadgeResId() != 0) {
				viewContent.setImageViewResource(arTopLeftBadgesResIds[i],
				    img.getTopLeftBadgeResId());
				viewContent.setViewVisibility(arTopLeftBadgesResIds[i], View.VISIBLE);
			}
			if (img.getTopRightBadgeResId() != 0) {
				viewContent.setImageViewResource(arTopRightBadgesResIds[i],
				    img.getTopRightBadgeResId());
				viewContent.setViewVisibility(arTopRightBadgesResIds[i], View.VISIBLE);
			}
			if (img.getBottomLeftBadgeResId() != 0) {
				viewContent.setImageViewResource(arBottomLeftBadgesResIds[i],
				    img.getBottomLeftBadgeResId());
				viewContent.setViewVisibility(arBottomLeftBadgesResIds[i],
				    View.VISIBLE);
			}

			if (img.getBottomRightBadgeResId() != 0) {
				viewContent.setImageViewResource(arBottomRightBadgesResIds[i],
				    img.getBottomRightBadgeResId());
				viewContent.setViewVisibility(arBottomRightBadgesResIds[i],
				    View.VISIBLE);
			}
		}

		if (!TextUtils.isEmpty(mstrTitle)) {
			viewContent.setTextViewText(R.id.notification_header_text, mstrTitle);
			// The title and text colors come from the cached preferences, with white as the
			// default if nothing is cached.
			viewContent.setTextColor(R.id.notification_header_text, mPrefs.getInt(
			    PREF_TITLE_COLOR, Color.WHITE));
			viewContent.setViewVisibility(R.id.notification_header_text,
			    View.VISIBLE);
		}

		if (!TextUtils.isEmpty(mstrMessage)) {
			viewContent.setTextViewText(R.id.notification_text, mstrMessage);
			viewContent.setTextColor(R.id.notification_text, mPrefs.getInt(
			    PREF_TEXT_COLOR, Color.WHITE));
			viewContent.setViewVisibility(R.id.notification_text, View.VISIBLE);
		}

		return (viewContent);
	}

	public void showNotification(int nTag, String strTicker,
			ArrayList<NotificationImage> arImages, String strTitle,
			String strMessage, boolean forceNotify, Intent intentContent,
			boolean includeSound) {
		// These values are kept in fields so that getNotificationView can read them.
		marImages = arImages;
		mstrTitle = strTitle;
		mstrMessage = strMessage;

		// Notification objects require an icon
		int nSmallIconResId = R.drawable.notify;

		long nWhen = System.currentTimeMillis();

		int nDefaults = Notification.DEFAULT_ALL;
		Bitmap bmpLargeIcon = null;
		// Only the first image becomes the large icon, scaled to the dimensions in the app's
		// resources.
		if (arImages != null && arImages.size() > 0) {
			NotificationImage ni = arImages.get(0);
			bmpLargeIcon = this.getScaledLargeIconBitmap(ni.getImage());
		}

		TiNotificationCompat.TiBuilder builder = new TiNotificationCompat.TiBuilder(
				mContext);
		builder.setSmallIcon(nSmallIconResId);
		builder.setTicker(strTicker);
		builder.setWhen(nWhen);
		builder.setAutoCancel(true);
		// Without forceNotify, updating a notification with the same id does not alert again.
		if (!forceNotify) {
			builder.setOnlyAlertOnce(true);
		}

		builder.setContentTitle(strTitle);
		builder.setContentText(strMessage);
		if (bmpLargeIcon != null) {
			builder.setLargeIcon(bmpLargeIcon);
		}

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// When a sound is wanted, a non-empty "ringtone_notify" preference supplies its URI; when
		// no sound is wanted, the default sound bit is cleared.
		if (includeSound) {
			String strSoundUri = sp.getString("ringtone_notify",
					null);
			if (!TextUtils.isEmpty(strSoundUri)) {
				Uri uriSound = Uri.parse(strSoundUri);
				builder.setSound(uriSound);
			}
		}

		else {
			nDefaults &= ~Notification.DEFAULT_SOUND;
		}

		boolean bVibrate = sp.getBoolean("chk_notify_vibrate",
				false);
		// For example, with no sound and vibration off, DEFAULT_ALL loses its sound and vibrate
		// bits and keeps its other defaults, such as lights.
		if (!bVibrate) {
			nDefaults &= ~Notification.DEFAULT_VIBRATE;
		}
		builder.setDefaults(nDefaults);

		// FLAG_CANCEL_CURRENT replaces any matching pending intent, so the latest intentContent
		// extras take effect.
		PendingIntent intentContent_ = PendingIntent.getActivity(mContext, 0,
				intentContent, PendingIntent.FLAG_CANCEL_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(intentContent_);

		try {
			Notification notification = builder.getNotification();

			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// nTag is used as the notification id, so a later call with the same tag replaces this
			// notification.
			nm.notify(nTag, notification);
		} catch (Exception ignore) {
			// the notification is simply not shown
		}
	}

	private Bitmap getScaledLargeIconBitmap(Bitmap bmpUnscaled) {
		Resources res = mContext.getResources();
		int nWidth = res
				.getDimensionPixelSize(R.dimen.notification_large_icon_width);
		int nHeight = res
				.getDimensionPixelSize(R.dimen.notification_large_icon_height);

		return (Bitmap.createScaledBitmap(bmpUnscaled, nWidth, nHeight, false));
	}
}
