/*
 * View and bitmap helpers. loadUriBitmap builds a square thumbnail: decodeImageWithSizeLimit first
 * reads only the image bounds, then decodes a subsampled copy and center-crops it to a square, and
 * loadUriBitmap scales that square down if it is still larger than the target. The
 * hardware-acceleration helpers call View and Canvas methods through reflection and swallow
 * failures, doing nothing or returning false. The keyboard helpers go through InputMethodManager.
 */
package com.torvirix.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.InputStream;
import java.lang.reflect.Method;

//Helper class for any view/viewgroup related operations
public class ViewUtils
{
	/**
	 * API level at which View.setLayerType exists; the layer constants below carry the same values
	 * as View.LAYER_TYPE_SOFTWARE and View.LAYER_TYPE_HARDWARE.
	 */
	private static final int HONEYCOMB = 11;

	/**
	 * Android never assigns resource id 0 to a real resource.
	 */
	public static final int INVALID_RESID = 0;

	private static final int LAYER_TYPE_SOFTWARE = 1;
	private static final int LAYER_TYPE_HARDWARE = 2;

	/**
	 * Returns null when opening or decoding throws; decodeStream itself returns null for data it
	 * cannot decode.
	 */
	public static Bitmap loadAssetBitmap(AssetManager assets, String strFilename)
	{
		Bitmap bmpRetVal;

		try
		{
			InputStream inputStream = assets.open(strFilename);

			bmpRetVal = BitmapFactory.decodeStream(inputStream);

			inputStream.close();
		}
		catch (Exception excp)
		{
			bmpRetVal = null;
		}

		return(bmpRetVal);
	}

	public static Bitmap loadUriBitmap(Context context, Uri uri, int nMaxWidth, int nMaxHeight)
	{
		Bitmap bmpCenterCroppedSquareThumb = null, bmpSquareThumb;

		if (uri != null)
		{
			// The target side is the smaller limit, so 200x150 limits give a square of at most
			// 150x150.
			int nMaxSize = Math.min(nMaxWidth, nMaxHeight);

			//Try to get the images as a scaled down square thumbnail using BitmapFactory.Options downsampling
			bmpSquareThumb = decodeImageWithSizeLimit(context, uri, nMaxSize);

			//Now scale the square thumbnail down to fit within the nMaxSize resolution constraint
			if (bmpSquareThumb != null)
			{
				// The bitmap is only ever scaled down; a square at or under nMaxSize is returned
				// as is, never enlarged. The intermediate bitmap is recycled after scaling to
				// release its pixels.
				if (bmpSquareThumb.getHeight() > nMaxSize)
				{
					bmpCenterCroppedSquareThumb = Bitmap.createScaledBitmap(bmpSquareThumb, nMaxSize, nMaxSize, true);

					bmpSquareThumb.recycle();
				}
				else
				{
					bmpCenterCroppedSquareThumb = bmpSquareThumb;
				}
			}
		}

		return(bmpCenterCroppedSquareThumb);
	}

	private static Bitmap decodeImageWithSizeLimit(Context context, Uri uri, int nMaxSize)
	{
		Bitmap bmpRetBitmap = null;

		try
		{
			int nImageBiggerAxis;
			int nDownsampling, nBiggerAxis, nSmallerBmpWidth, nSmallerBmpHeight, nSmallerAxis;
			InputStream inputStream;

			//Step 1: Obtain the image width and height (without loading the actual image or wasting memory)
			ContentResolver contentResolver = context.getContentResolver();

			inputStream = contentResolver.openInputStream(uri);

			BitmapFactory.Options opt = new BitmapFactory.Options();

			opt.inJustDecodeBounds = true;
			// inJustDecodeBounds fills outWidth and outHeight without allocating pixels. The
			// stream is consumed, so a fresh one is opened for the real decode.
			BitmapFactory.decodeStream(inputStream, null, opt);

			inputStream.close();

			//Step2: Find the maximum possible sample size that is still bigger than the desired output image
			nImageBiggerAxis = Math.max(opt.outHeight, opt.outWidth);
			// For a 4000x3000 image with nMaxSize 150, this gives 4000/300 = 13; the decoder
			// rounds inSampleSize down to a power of two, 8, and produces 500x375. Only the long
			// axis is considered, so a very wide image can end up with a short side below
			// nMaxSize.
			nDownsampling = nImageBiggerAxis / (nMaxSize * 2);

			opt.inSampleSize = nDownsampling;

			// An image whose long axis is under twice nMaxSize gives 0, which is raised to 1 for a
			// full-size decode.
			if (opt.inSampleSize < 1)
			{
				opt.inSampleSize = 1;
			}

			//Step3: Turn off image size calculation and decode the sampled image
			opt.inJustDecodeBounds = false;
			inputStream = contentResolver.openInputStream(uri);

			Bitmap bmpDecodedImage = BitmapFactory.decodeStream(inputStream, null, opt);

			inputStream.close();

			//Step4: Center crop the sampled image using the largest possible centered square sized crop
			nSmallerBmpWidth = bmpDecodedImage.getWidth();
			nSmallerBmpHeight = bmpDecodedImage.getHeight();
			nSmallerAxis = Math.min(nSmallerBmpWidth, nSmallerBmpHeight);
			nBiggerAxis = Math.max(nSmallerBmpWidth, nSmallerBmpHeight);

			// Half the size difference centers the crop: a 500x375 bitmap gives a margin of 62 and
			// a 375x375 crop starting at x=62.
			int nCropMargin = (nBiggerAxis - nSmallerAxis) / 2;

			// A wider bitmap is cropped horizontally; a taller or already square one is cropped
			// vertically, with margin 0 for a square.
			if (nSmallerBmpWidth > nSmallerBmpHeight)
			{
				bmpRetBitmap = Bitmap.createBitmap(bmpDecodedImage, nCropMargin, 0, nSmallerAxis, nSmallerAxis);
			}
			else
			{
				bmpRetBitmap = Bitmap.createBitmap(bmpDecodedImage, 0, nCropMargin, nSmallerAxis, nSmallerAxis);
			}
		}
		catch (Exception e)
		{
		}

		// Any exception above, including one from a null stream or a null decoded bitmap, leaves
		// null here.
		return(bmpRetBitmap);
	}

	public static void enableHardwareAcceleration(View view)
	{
		// setLayerType is looked up by reflection at runtime, and any failure to find or invoke it
		// is swallowed.
		if (Build.VERSION.SDK_INT >= HONEYCOMB)
		{
			if (view != null)
			{
				try
				{
					Method setLayerTypeMethod = View.class.getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class});

					if (setLayerTypeMethod != null)
					{
						// A null Paint means the layer uses no custom paint.
						setLayerTypeMethod.invoke(view, new Object[]{Integer.valueOf(LAYER_TYPE_HARDWARE), null});
					}
				}
				catch (Exception excp)
				{
				}
			}
		}
	}

	/**
	 * This method has no SDK check; on older levels getMethod throws NoSuchMethodException, which
	 * is swallowed.
	 */
	public static void disableHardwareAcceleration(View view)
	{
		if (view != null)
		{
			try
			{
				Method setLayerTypeMethod = View.class.getMethod("setLayerType", new Class[]{Integer.TYPE, Paint.class});

				if (setLayerTypeMethod != null)
				{
					setLayerTypeMethod.invoke(view, new Object[]{Integer.valueOf(LAYER_TYPE_SOFTWARE), null});
				}
			}
			catch (Exception excp)
			{
			}
		}
	}

	/**
	 * Returns false for a null view, or if the method is missing or its invocation throws.
	 */
	public static boolean isHardwareAccelerated(View view)
	{
		boolean bRetVal = false;

		if (view != null)
		{
			try
			{
				Method isHardwareAcceleratedMethod = View.class.getMethod("isHardwareAccelerated");

				if (isHardwareAcceleratedMethod != null)
				{
					bRetVal = (Boolean) isHardwareAcceleratedMethod.invoke(view);
				}
			}
			catch (Exception excp)
			{
			}
		}

		return(bRetVal);
	}

	/**
	 * Same reflection pattern as the View overload, returning false for a null canvas or on any
	 * failure.
	 */
	public static boolean isHardwareAccelerated(Canvas canvas)
	{
		boolean bRetVal = false;

		if (canvas != null)
		{
			try
			{
				Method isHardwareAcceleratedMethod = Canvas.class.getMethod("isHardwareAccelerated");

				if (isHardwareAcceleratedMethod != null)
				{
					bRetVal = (Boolean) isHardwareAcceleratedMethod.invoke(canvas);
				}
			}
			catch (Exception excp)
			{
			}
		}

		return(bRetVal);
	}

	public static void showKeyboard(Context context)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputMethodManager != null)
		{
			// toggleSoftInput hides the keyboard if it is already shown. With SHOW_FORCED, it
			// opens the keyboard so that it stays up until it is hidden explicitly.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	public static void hideKeyboard(Context context, View viewFocused)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputMethodManager != null)
		{
			// viewFocused supplies the window token and must be non-null.
			inputMethodManager.hideSoftInputFromWindow(viewFocused.getWindowToken(), 0);
		}
	}
}
