/*
 * Moves two views apart or together by interpolating the top margin of one view and the bottom
 * margin of the other between their start and end values.
 */
package com.torvirix.apprec.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class AnimateJaws extends Animation {
	protected View mViewJawTop;
	protected int mnJawTopStart;
	protected int mnJawTopEnd;
	protected View mViewJawBottom;
	protected int mnJawBottomStart;
	protected int mnJawBottomEnd;

	public AnimateJaws(View viewJawTop,
			int nJawTopStart, int nJawTopEnd,
			View viewJawBottom,
			int nJawBottomStart, int nJawBottomEnd) {
		mViewJawTop = viewJawTop;
		mnJawTopStart = nJawTopStart;
		mnJawTopEnd = nJawTopEnd;
		mViewJawBottom = viewJawBottom;
		mnJawBottomStart = nJawBottomStart;
		mnJawBottomEnd = nJawBottomEnd;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		super.applyTransformation(interpolatedTime, transformation);

		// Both views must have RelativeLayout.LayoutParams, or these casts throw.
		RelativeLayout.LayoutParams lpTop = (RelativeLayout.LayoutParams) mViewJawTop
				.getLayoutParams();
		// The margin grows linearly from start to end, for example start 0, end 100 and time 0.25
		// give round(100 * 0.25) + 0 = 25.
		int nTopMargin = Math.round((mnJawTopEnd - mnJawTopStart)
				* interpolatedTime)
				+ mnJawTopStart;
		lpTop.topMargin = nTopMargin;
		// The params are set again so that the new margin triggers a layout pass.
		mViewJawTop.setLayoutParams(lpTop);

		RelativeLayout.LayoutParams lpBottom = (RelativeLayout.LayoutParams) mViewJawBottom
				.getLayoutParams();
		int nBottomMargin = Math.round((mnJawBottomEnd - mnJawBottomStart)
				* interpolatedTime)
				+ mnJawBottomStart;
		lpBottom.bottomMargin = nBottomMargin;
		mViewJawBottom.setLayoutParams(lpBottom);
	}

	@Override
	public boolean willChangeBounds() {
		return (true);
	}
}
