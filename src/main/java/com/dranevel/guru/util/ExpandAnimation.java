/*
 * Grows a view's layout height from 0 toward startHeight as the animation runs, then hands the
 * height back to WRAP_CONTENT.
 */
package com.dranevel.guru.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * [Animation] object which expands the view from `0` to its full height
 */
public final class ExpandAnimation extends Animation {
		final View view;
		final int startHeight;

	ExpandAnimation(View view, int startHeight) {
		this.view = view;
		this.startHeight = startHeight;
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// For startHeight 300, time 0.5 gives 150; at exactly 1 WRAP_CONTENT lets later content
		// changes resize the view.
		view.getLayoutParams().height =
				interpolatedTime == 1f ? ViewGroup.LayoutParams.WRAP_CONTENT
				: (int) (startHeight * interpolatedTime);
		view.requestLayout();
	}
}
