package com.torvirix.apprec.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height between 0 and a given height. A collapsed view (height 0)
 * expands to that height; any other view collapses to 0.
 */
public class ExpandAnimation extends Animation {

	private View mView;
	private ViewGroup.LayoutParams mLayoutParams;
	private int mnHeightStart;
	private int mnHeightEnd;

	public ExpandAnimation(View view, int nHeight, int nDuration) {
		mView = view;
		mLayoutParams = view.getLayoutParams();
		mnHeightStart = mLayoutParams.height;
		mnHeightEnd = (mnHeightStart == 0) ? nHeight : 0;
		setDuration(nDuration);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		if (interpolatedTime < 1.0f) {
			mLayoutParams.height = mnHeightStart + (int) ((mnHeightEnd - mnHeightStart) * interpolatedTime);
		} else {
			mLayoutParams.height = mnHeightEnd;
		}
		mView.requestLayout();
	}
}
