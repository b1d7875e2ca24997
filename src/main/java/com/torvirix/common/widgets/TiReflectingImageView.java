/*
 * Turns every image given to the view into one taller bitmap: the original on top, a gap, then its
 * lower half flipped vertically and faded toward transparent. Bitmap drawables and decodable
 * resources use their own bitmap, while other drawables are first drawn into a square sized from
 * the view. Both setters send the combined bitmap to the parent's setImageDrawable.
 */
package com.torvirix.common.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.torvirix.common.view.RemoteImageView;

public class TiReflectingImageView extends RemoteImageView {

	//-------------------------------------------------------------------------

	private static final int REFLECTION_GAP = 4;

	//-------------------------------------------------------------------------

	public TiReflectingImageView(Context context) {
		super(context);
	}

	//-------------------------------------------------------------------------

	public TiReflectingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//-------------------------------------------------------------------------

	public TiReflectingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	//-------------------------------------------------------------------------

	@Override
	public void setImageDrawable(Drawable drawable) {

		// A null drawable clears the view with no reflection work.
		if (drawable == null) {
			super.setImageDrawable(null);
			return;
		}

		Resources res = getResources();

		Bitmap bmpOriginalImage;

		// Take the Bitmap of a BitmapDrawable, or draw any other Drawable into a square Bitmap

		if (drawable instanceof BitmapDrawable) {
			bmpOriginalImage = ((BitmapDrawable) drawable).getBitmap();
		} else {
			int nWidth = getWidth();
			// Reserves room for the gap plus a half-height reflection, e.g. height 304 gives
			// (304-4)*2/3 = 200, and 200 + 100 + 4 = 304.
			int nHeight = (getHeight() - REFLECTION_GAP) * 2 / 3;
			int nSize = Math.min(nWidth, nHeight);
			// Before layout the view size is 0, which leaves no room, and createBitmap rejects a
			// size below 1, so fall back to 1 px.
			if (nSize <= 0) nSize = 1;
			bmpOriginalImage = Bitmap.createBitmap(nSize, nSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmpOriginalImage);
			drawable.setBounds(0, 0, nSize, nSize);
			drawable.draw(canvas);
		}

		Bitmap bmpImageWithReflection = getImageWithReflection(bmpOriginalImage);
		// Calls the parent directly so the finished bitmap is not reflected a second time.
		super.setImageDrawable(new BitmapDrawable(res, bmpImageWithReflection));
	}

	//-------------------------------------------------------------------------

	@Override
	public void setImageResource(int nResourceId) {

		Resources res = getResources();

		Bitmap bmpOriginalImage = BitmapFactory.decodeResource(res, nResourceId);
		// decodeResource returns null for resources it cannot decode as images, so those are drawn
		// through setImageDrawable instead.
		if (bmpOriginalImage == null) {
			setImageDrawable(res.getDrawable(nResourceId));
			return;
		}

		Bitmap bmpImageWithReflection = getImageWithReflection(bmpOriginalImage);
		super.setImageDrawable(new BitmapDrawable(res, bmpImageWithReflection));
	}

	//-------------------------------------------------------------------------

	private Bitmap getImageWithReflection(Bitmap bmpOriginalImage) {

		int nWidth = bmpOriginalImage.getWidth();
		int nHeight = bmpOriginalImage.getHeight();

		// A 1 px tall image gives nHeight / 2 = 0, and createBitmap rejects a zero height, so at
		// least one row is reflected.
		int nHalfHeight = Math.max(nHeight / 2, 1);
		int nImageWithReflectionHeight = nHeight + nHalfHeight + REFLECTION_GAP;

		// Create Matrix to flip image

		Matrix matrixFlip = new Matrix();
		matrixFlip.preScale(1, -1);
		// Copies the bottom nHalfHeight rows with a vertical flip, so the image's bottom edge sits
		// at the reflection's top.
		Bitmap bmpReflectionImage = Bitmap.createBitmap(bmpOriginalImage, 0, nHeight - nHalfHeight, nWidth, nHalfHeight, matrixFlip, false);

		Bitmap bmpImageWithReflection = Bitmap.createBitmap(nWidth, nImageWithReflectionHeight, Bitmap.Config.ARGB_8888);

		// Draw image and reflection to single bitmap

		Canvas canvas = new Canvas(bmpImageWithReflection);
		canvas.drawBitmap(bmpOriginalImage, 0, 0, null);
		canvas.drawBitmap(bmpReflectionImage, 0, nHeight + REFLECTION_GAP, null);

		// Apply gradient

		Paint paintLinearGradient = new Paint();
		// Alpha runs from 0x70 at the image's bottom edge to 0 at the bitmap's bottom.
		LinearGradient shader = new LinearGradient(
			0, nHeight,
			0, nImageWithReflectionHeight,
			0x70ffffff, 0x00ffffff,
			Shader.TileMode.CLAMP
		);
		paintLinearGradient.setShader(shader);
		// DST_IN keeps the pixels already drawn, scaled by the gradient's alpha, so the reflection
		// fades out.
		paintLinearGradient.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Starting at nHeight leaves the original image unchanged.
		canvas.drawRect(0, nHeight, nWidth, nImageWithReflectionHeight, paintLinearGradient);

		return bmpImageWithReflection;
	}
}
