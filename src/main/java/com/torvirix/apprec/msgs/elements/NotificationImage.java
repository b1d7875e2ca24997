/*
 * Holds a bitmap plus four badge resource ids, one per corner, as a plain mutable value with
 * setters and getters and no validation.
 */
package com.torvirix.apprec.msgs.elements;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class NotificationImage {

    private Bitmap mImage;

    /**
     * Each corner starts at 0, and since Android resource ids are nonzero, 0 lets a reader tell
     * that no badge was assigned to that corner.
     */
    private int mTopLeftBadgeResId = 0;
    private int mTopRightBadgeResId = 0;
    private int mBottomLeftBadgeResId = 0;
    private int mBottomRightBadgeResId = 0;

    public void setImage(Bitmap bitmap) {
        mImage = bitmap;
    }

    public void setImage(Drawable drawable) {
        // The cast needs a BitmapDrawable: any other Drawable subclass throws ClassCastException,
        // and a null drawable throws NullPointerException.
        mImage = ((BitmapDrawable) drawable).getBitmap();
    }

    public void setTopLeftBadge(int resId) {
        mTopLeftBadgeResId = resId;
    }

    public void setTopRightBadge(int resId) {
        mTopRightBadgeResId = resId;
    }

    public void setBottomLeftBadge(int resId) {
        mBottomLeftBadgeResId = resId;
    }

    public void setBottomRightBadge(int resId) {
        mBottomRightBadgeResId = resId;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public int getTopLeftBadgeResId() {
        return mTopLeftBadgeResId;
    }

    public int getTopRightBadgeResId() {
        return mTopRightBadgeResId;
    }

    public int getBottomLeftBadgeResId() {
        return mBottomLeftBadgeResId;
    }

    public int getBottomRightBadgeResId() {
        return mBottomRightBadgeResId;
    }
}
