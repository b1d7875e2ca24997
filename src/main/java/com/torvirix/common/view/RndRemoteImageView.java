/*
 * Draws a RemoteImageView bitmap clipped to a rounded shape, with a stroked ring around it; other
 * drawables draw as in the parent class. onDraw copies the current bitmap, masks it through
 * getRoundedCornerBitmap and then draws the ring over it.
 */
package com.torvirix.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class RndRemoteImageView extends RemoteImageView
{
    Paint mpCircle;

    public RndRemoteImageView(Context context)
    {
	super(context);
	init();
    }

    public RndRemoteImageView(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	init();
    }

    public RndRemoteImageView(Context context, AttributeSet attrs, int defStyle)
    {
	super(context, attrs, defStyle);
	init();
    }

    private void init()
    {
	mpCircle = new Paint();
	// Paint for the ring; the stroke width of 5 is in pixels.
	mpCircle.setColor(0xFFFF5752);
	mpCircle.setStrokeWidth(5);
	mpCircle.setStyle(Paint.Style.STROKE);

	mpCircle.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
	int w = getWidth();
	int h = getHeight();

	if (w != 0 && h != 0)
	{
	    Drawable drawable = getDrawable();

	    // Only a BitmapDrawable is clipped to a circle. Any other drawable, or none,
	    // is drawn as a plain image view would draw it.
	    if (!(drawable instanceof BitmapDrawable))
	    {
		super.onDraw(canvas);
		return;
	    }
	    Bitmap bmpFromDrw = ((BitmapDrawable) drawable).getBitmap();
	    // Copied into a mutable ARGB_8888 bitmap on every draw.
	    Bitmap bitmap = bmpFromDrw.copy(Bitmap.Config.ARGB_8888, true);
	    // Only the bottom padding sets the mask inset and the ring radius.
	    int padding = getPaddingBottom();

	    Bitmap roundBitmap = getRoundedCornerBitmap(getContext(),
	            bitmap,
	            w, h,
	            getPaddingBottom(),
	            getPaddingLeft(),
	            getPaddingTop(),
	            getPaddingRight());
	    canvas.drawBitmap(roundBitmap, 0, 0, null);

	    // With w 100 and padding 10 the radius is 50 − 10 + 2 = 42, centered at (50, h/2).
	    int radius = (w / 2) - padding + 2;
	    canvas.drawCircle(w / 2, h / 2, radius, mpCircle);
	}
    }

    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int w, int h,
	    int pb, int pr, int pt, int pl)
    {
	int padding = pb;
	// The output is w−p by h−p and the mask spans p to w−p. With w 100, p 10 and density 1,
	// roundPx is 80/2 = 40, half the 80-pixel side, so a square view gets a circle.
	Bitmap output = Bitmap.createBitmap((w - padding), (h - padding), Bitmap.Config.ARGB_8888);
	Canvas canvas = new Canvas(output);

	final float densityMultiplier = context.getResources().getDisplayMetrics().density;

	final Paint paint = new Paint();
	final Rect rect = new Rect(0 + padding, 0 + padding, w - padding, h - padding);
	final RectF rectF = new RectF(rect);

	// make sure that our rounded corner is scaled appropriately
	final float roundPx = ((w - (padding * 2)) / 2) * densityMultiplier;

	paint.setAntiAlias(true);
	canvas.drawARGB(0, 0, 0, 0);
	canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	// SRC_IN keeps the input's pixels only where the rounded rect was drawn; the input is drawn at
	// (p, p) without scaling.
	canvas.drawBitmap(input, 0 + padding, 0 + padding, paint);
	return output;
    }
}
