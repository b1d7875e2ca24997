/*
 * Full-screen viewer that pages through a list of screenshot URLs, starting at a given index. The
 * URL list and the start index come from the arguments bundle. setupWidgets wires the previous and
 * next buttons and a gesture detector on the image, then shows the starting screenshot. Buttons
 * and horizontal flings both move the shared current index by one within the list, and each move
 * reloads the image, the "n / total" counter and the button visibility. Closing, by the close
 * callback or a single tap, dismisses the dialog and wipes cached images stored under the "ssf_"
 * prefix on a background thread.
 */
package com.torvirix.apprec.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.common.util.CacheWiper;
import com.torvirix.common.view.RemoteImageView;

import java.util.ArrayList;

public class ScreenshotsViewerDialog extends GenericDialog {

	public static final String MODULE_NAME = "dlg_screenshots_viewer";

	public static final String BUNDLE_KEY_SCREENSHOTS_FULL = "scr_full";
	public static final String BUNDLE_KEY_ITEM_INDEX = "item_index";

	/**
	 * Receives every touch on the screenshot and turns flings and single taps into FlingListener
	 * calls.
	 */
	private GestureDetector mFlingDetector;
	
	private View mbtnPrevious;
	private View mbtnNext;
	private TextView mlabelCounter;
	
	/**
	 * Full-size screenshot URLs in display order; null if the arguments held none.
	 */
	private ArrayList<String> marScreenshotFull;
	
	/**
	 * Position in marScreenshotFull of the image on screen; the navigation methods only change it
	 * by one step within [0, count).
	 */
	private int mnCurrentScreenshotIndex;
	/**
	 * Size of the URL list, with 0 standing for a null list.
	 */
	private int mnScreenshotCount;
	
//-----------------------------------------------------------------------------
	public ScreenshotsViewerDialog()
	{
		super(MODULE_NAME);
	}
	
//-----------------------------------------------------------------------------
public static ScreenshotsViewerDialog newInstance(
	ArrayList<String> arScreenshotThumbnails, ArrayList<String> arScreenshotFull,
	int nItemIndex)
{
	ScreenshotsViewerDialog dlgScreenshotsViewer = new ScreenshotsViewerDialog();
	
	Bundle bundleArguments = new Bundle();
	bundleArguments.putStringArrayList(BUNDLE_KEY_SCREENSHOTS_FULL, arScreenshotFull);
	bundleArguments.putInt(BUNDLE_KEY_ITEM_INDEX, nItemIndex);

	dlgScreenshotsViewer.setArguments(bundleArguments);
	return (dlgScreenshotsViewer);
}
	
//--------------------------------------------------------------------------
@Override
protected void processInvocationArguments(Bundle bundleArguments) {
	super.processInvocationArguments(bundleArguments);

	marScreenshotFull = bundleArguments.getStringArrayList(BUNDLE_KEY_SCREENSHOTS_FULL);
	// getInt yields 0 when the key is absent, so the viewer then starts at the first screenshot.
	mnCurrentScreenshotIndex = bundleArguments.getInt(BUNDLE_KEY_ITEM_INDEX);
}

//-----------------------------------------------------------------------------
@Override
protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState)
{
	View viewRoot = inflater.inflate(R.layout.nui_popup_app_screenshot_viewer, container, false);  //pay attention to -false-
	return (viewRoot);

} //setupGenericWidgets

//-----------------------------------------------------------------------------
@Override
protected void setupWindow(Window window) {
	mContext.getResources();

	int nWidth = ViewGroup.LayoutParams.FILL_PARENT;
	int nHeight = ViewGroup.LayoutParams.FILL_PARENT;
	
	// A no-title full-screen platform theme, combined with both dimensions set to FILL_PARENT in
	// the build call below.
	setStyle(STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);
	build(window, nWidth, nHeight, mcallback);
}
	
//-----------------------------------------------------------------------------
private GenericDialog.OnClickCallback mcallback = new GenericDialog.OnClickCallback() {
	@Override
	public void onClickPopupClose() {
		// Closing through the popup's close control also clears the screenshot cache.
		closePopup();
	}

//-----------------------------------------------------------------------------
@Override
public void onClickButton(int nButtonId) {
}

}; //.mcallback

//-----------------------------------------------------------------------------
private View.OnClickListener mOnClickListener = new View.OnClickListener() {
	public void onClick(View v) {

		final int id = v.getId();

		if ( (id == R.id.btn_previous) ){
			// The buttons reuse the fling handlers, so taps and swipes share the same bounds
			// checks.
			onLeftToRightFling();
		}
		else if ( (id == R.id.btn_next) ){
			onRightToLeftFling();
		}
	}
};

//-----------------------------------------------------------------------------
@Override
protected void setupWidgets(Bundle savedInstanceState) {

	//---------------------------------------------------------------------
	mbtnPrevious = findViewById(R.id.btn_previous);
	// Starting hidden; setNavigationButtonsVisibility sets the right state once a screenshot is
	// shown.
	mbtnPrevious.setVisibility(View.INVISIBLE);
	mbtnPrevious.setOnClickListener(mOnClickListener);
	
	mbtnNext = findViewById(R.id.btn_next);
	mbtnNext.setOnClickListener(mOnClickListener);
	
	mlabelCounter = (TextView) findViewById(R.id.label_counter);
	
	//---------------------------------------------------------------------
	mFlingDetector = new GestureDetector(new FlingListener(mContext)); 
	
	//---------------------------------------------------------------------
	RemoteImageView riv = (RemoteImageView) findViewById(R.id.img_screenshot);
	riv.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			//---------------------------------------------------------
			mFlingDetector.onTouchEvent(event);  //pass it to the detector
			// Returning true consumes the whole touch sequence, so the detector sees the down,
			// move and up events it needs. Returning false on the down event would stop the later
			// events from arriving.
			return true;
		}
	});
	
	//---------------------------------------------------------------------
	mnScreenshotCount = marScreenshotFull != null ? marScreenshotFull.size() : 0;
	// With no screenshots, nothing is loaded and both buttons stay hidden.
	if (mnScreenshotCount > 0) {
		mbtnNext.setVisibility(View.VISIBLE);
		showScreenshot(mnCurrentScreenshotIndex);
		
	} else {
		mbtnNext.setVisibility(View.INVISIBLE);
	}
	
} //.setupWidgets

//-----------------------------------------------------------------------------
private void closePopup() {
	
	Context context = mContext;
	
	dismiss();
	// The cache wipe uses the context read before dismiss().
	clearScreenshotsFull(context);
}

//-----------------------------------------------------------------------------
 private void onLeftToRightFling() {
	// Example: at index 2 the index becomes 1 and that image is shown; at index 0 nothing happens.
	if (mnCurrentScreenshotIndex > 0) {
		showScreenshot(--mnCurrentScreenshotIndex);
	}
}

//-----------------------------------------------------------------------------
private void onRightToLeftFling() {
	// Example: with 3 screenshots at index 2, 2 + 1 < 3 is false, so the last image stays.
	if (mnCurrentScreenshotIndex + 1 < mnScreenshotCount) {
		showScreenshot(++mnCurrentScreenshotIndex);
	}
}

//-----------------------------------------------------------------------------
private void showScreenshot(int nIndex) {
	RemoteImageView riv = (RemoteImageView) findViewById(R.id.img_screenshot);
	// The "ssf_" prefix here is the same one clearScreenshotsFull wipes when the viewer closes.
	riv.setImageUrl(0, marScreenshotFull.get(nIndex), "ssf_");

	// update the "current / total" counter
	String strLabel = String.format("%d / %d", nIndex + 1, mnScreenshotCount);
	// The label is one-based: index 0 of 5 screenshots shows "1 / 5".
	mlabelCounter.setText(strLabel);
	
	//---------------------------------------------------------------------
	setNavigationButtonsVisibility();
}
	
//-----------------------------------------------------------------------------
private void setNavigationButtonsVisibility() {
	// Example with 3 screenshots: at index 0 only next shows, at 1 both show, and at 2 only
	// previous shows. With a single screenshot both stay hidden.
	mbtnPrevious.setVisibility(mnCurrentScreenshotIndex > 0 ? View.VISIBLE : View.INVISIBLE);
	mbtnNext.setVisibility(mnCurrentScreenshotIndex + 1 >= mnScreenshotCount ? View.INVISIBLE : View.VISIBLE);
}
	
//-----------------------------------------------------------------------------
private void clearScreenshotsFull(final Context context) {
	//---------------------------------------------------------------------
	Thread thread = new Thread(new Runnable() {
		@Override
		public void run() {
			// The wipe runs on its own thread so file deletion does not block the UI thread.
			CacheWiper.wipeAllMatchingPrefix(context, true, new String[]{"ssf_"});
		}
	});
	
	thread.start();

} //clearScreenshotsFull
	
	
//-----------------------------------------------------------------------------
private class FlingListener extends GestureDetector.SimpleOnGestureListener {

	/**
	 * Thresholds come from ViewConfiguration already scaled for screen density and are read once
	 * when the listener is built.
	 */
	private final int TOUCH_SLOP;
	private final int MIN_FLING_VELOCITY;
	private final int MAX_FLING_VELOCITY;

	public FlingListener(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context); 
		
		TOUCH_SLOP = vc.getScaledTouchSlop();
		MIN_FLING_VELOCITY = vc.getScaledMinimumFlingVelocity();
		MAX_FLING_VELOCITY = vc.getScaledMaximumFlingVelocity();
	}
	
	//---------------------------------------------------------------------
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		float velocityY)
	{

		boolean bHandled = false;
		
		// GestureDetector can report a fling whose start event it never saw, and such calls are
		// left unhandled.
		if ( (e1 != null)  &&  (e2 != null) ) {
			try {
				//----------------------------------------------------------
				float fAbsVelocity = Math.abs(velocityX);
				
				// Only horizontal speed is checked, and it must lie between the platform's minimum
				// and maximum fling velocities.
				if ( (fAbsVelocity >= MIN_FLING_VELOCITY)  &&  (fAbsVelocity <= MAX_FLING_VELOCITY) ){
					//--------------------------------------------------
					if ((e1.getX() - e2.getX()) > TOUCH_SLOP) {
						// right-to-left
						onRightToLeftFling();
					}
					else if ((e2.getX() - e1.getX()) > TOUCH_SLOP) {
						// left-to-right
						onLeftToRightFling();
					}
					
				} //.if (velocity
				
			} //try
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// Any fling with both events is reported as handled, even when it was too slow or too
			// short to change the page.
			bHandled = true;
			
		} //if
		
		return (bHandled);
		
	} //onFling

//-----------------------------------------------------------------------------
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A single tap anywhere on the image closes the viewer, just like the close control.
		closePopup();
		return (true);
	}
	
//-----------------------------------------------------------------------------
} //FlingListener

//-----------------------------------------------------------------------------
}
