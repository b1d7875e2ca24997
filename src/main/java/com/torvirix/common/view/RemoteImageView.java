/*
 * Extends ImageView so an image can be set from a URL through RemoteIcon, with an optional
 * placeholder shown meanwhile. The view remembers the URL it last asked for and applies a result
 * only if that result's requested URL still matches. A late result for an earlier request, or one
 * arriving after another image was set or after cancelImageUrlRequest, is dropped. Results are
 * applied on the main thread, and the pressed state brightens the image with a color filter.
 */
package com.torvirix.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torvirix.common.model.Icon;

public class RemoteImageView extends ImageView implements Icon.OnReadyListener
{
    // ===========================================================================
    // Data Members
    // ---------------------------------------------------------------------------
    private boolean mbLockUrlRequested;
    private static Looper sMainLooper = Looper.getMainLooper();
    private static Handler sMainHandler;
    private static Thread sthreadUi;
    /**
     * The last URL asked for via setImageUrl; every other way of setting an image clears it, so
     * stale results stop matching.
     */
    private String mstrUrlRequested;

    static
    {
	// The handler and the UI thread reference are set only when a main looper exists; otherwise
	// onReady falls back to View.post through its catch block.
	if (sMainLooper != null)
	{
	    sMainHandler = new Handler(sMainLooper);
	    sthreadUi = sMainLooper.getThread();
	}
    }

    // ===========================================================================
    // Constructor
    // ---------------------------------------------------------------------------
    public RemoteImageView(Context context)
    {
	super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs)
    {
	super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle)
    {
	super(context, attrs, defStyle);
    }

    // ===========================================================================
    // setImageResource()
    // ---------------------------------------------------------------------------
    @Override
    public void setImageResource(int nResourceId)
    {
	synchronized (this)
	{
	    mstrUrlRequested = null;
	    super.setImageResource(nResourceId);
	}
    }

    // ===========================================================================
    // setImageDrawable()
    // ---------------------------------------------------------------------------
    @Override
    public void setImageDrawable(Drawable drawable)
    {
	synchronized (this)
	{
	    // onReady sets mbLockUrlRequested around its own call, so applying a loaded result keeps
	    // the URL it matched; any other caller clears it.
	    if (!mbLockUrlRequested)
	    {
		mstrUrlRequested = null;
	    }
	    super.setImageDrawable(drawable);
	}
    }

    // ===========================================================================
    // setImageBitmap()
    // ---------------------------------------------------------------------------
    @Override
    public void setImageBitmap(Bitmap bmp)
    {
	synchronized (this)
	{
	    mstrUrlRequested = null;
	    super.setImageBitmap(bmp);
	}
    }

    // ===========================================================================
    // setImageUrl()
    // ---------------------------------------------------------------------------
    public void setImageUrl(int nPlaceholderResId, String strUrlRequested, String strFilenamePrefix)
    {
	synchronized (this)
	{
	    // TextUtils.equals treats two nulls as equal, so repeating the current URL neither shows
	    // the placeholder again nor starts another load.
	    if (TextUtils.equals(mstrUrlRequested, strUrlRequested))
	    {
		return; // no need for placeholder or to reload
	    }

	    mstrUrlRequested = strUrlRequested;
	    if (nPlaceholderResId != 0)
	    {
		super.setImageResource(nPlaceholderResId);
	    }
	}

	// Created outside the lock; the icon may call onReady before its constructor returns, and the
	// object is reachable only through that callback.
	new RemoteIcon(strUrlRequested, strFilenamePrefix, RemoteImageView.this);
    }

    // ===========================================================================
    // cancelImageUrlRequest()
    // ---------------------------------------------------------------------------
    public void cancelImageUrlRequest()
    {
	synchronized (this)
	{
	    mstrUrlRequested = null;
	}
    }

    // ===========================================================================
    // onReady() - Icon.OnReadyListener implementation
    // ---------------------------------------------------------------------------
    @Override
    public void onReady(final Icon icon)
    {
	if (icon != null)
	{
	    Runnable runnable = new Runnable()
	    {
		@Override
		public void run()
		{
		    Drawable drawable = icon.getDrawable();
		    if (drawable != null)
		    {
			synchronized (RemoteImageView.this)
			{
			    // Checked under the lock, so a setImageUrl or cancel on another thread cannot
			    // change the URL between the check and the set.
			    if (TextUtils.equals(mstrUrlRequested, icon.getUrlRequested()))
			    {
				mbLockUrlRequested = true;
				setImageDrawable(drawable);
				mbLockUrlRequested = false;
			    }
			}
		    }
		}
	    };

	    try
	    {
		// On the UI thread the drawable is applied at once; from any other thread it is posted to
		// the main handler.
		if (Thread.currentThread() == sthreadUi)
		{
		    runnable.run();
		}
		else
		{
		    sMainHandler.post(runnable);
		}
	    }
	    catch (Exception ex)
	    {
		ex.printStackTrace();
		// If posting fails, including when no main handler was created, the view's own post queue
		// is used.
		post(runnable);
	    }
	}
    }

    // ===========================================================================
    // Global brightening color filter for the pressed state
    // ---------------------------------------------------------------------------
    private static ColorMatrixColorFilter sColorMatrix = new ColorMatrixColorFilter(new float[] {
	    1.7f, 0, 0, 0, 0,
	    0, 1.7f, 0, 0, 0,
	    0, 0, 1.7f, 0, 0,
	    0, 0, 0, 1.7f, 0 });

    // ===========================================================================
    // drawableStateChanged()
    // ---------------------------------------------------------------------------
    @Override
    public void drawableStateChanged()
    {
	super.drawableStateChanged();

	int[] states = getDrawableState();
	for (int state : states)
	{
	    if (state == android.R.attr.state_pressed)
	    {
		// The filter scales red, green, blue and alpha by 1.7 with clamping, so a channel of 100
		// becomes 170 and 200 becomes 255.
		setColorFilter(RemoteImageView.sColorMatrix);
		return;
	    }
	}

	// A transparent color with SRC_ATOP leaves the pixels unchanged, which removes the pressed
	// effect.
	setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
    }
}
