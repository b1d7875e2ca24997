/*
 * A RelativeLayout that inflates the checked_decorated_captioned_image layout into itself and
 * centers its children.
 */
package com.torvirix.apprec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.torvirix.apprec.R;

public class CheckedDecoratedImageView extends RelativeLayout {
	public CheckedDecoratedImageView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views directly as children of this
		// layout.
		inflater.inflate(R.layout.checked_decorated_captioned_image, this);
		setGravity(Gravity.CENTER);
	}

	public CheckedDecoratedImageView(Context context, AttributeSet attr) {
		super(context, attr);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.checked_decorated_captioned_image, this);
		setGravity(Gravity.CENTER);
	}
}
