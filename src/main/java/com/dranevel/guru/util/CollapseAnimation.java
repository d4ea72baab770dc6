package com.dranevel.guru.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * [Animation] object which closes a [View] from its current height to 0, and then
 * sets its visibility to [View.GONE]
 */
public final class CollapseAnimation extends Animation {
		final View view;
		final int startHeight;

	CollapseAnimation(View view, int startHeight) {
		this.view = view;
		this.startHeight = startHeight;
	}

	/**
	 * Height changes every frame, so bounds must be recomputed.
	 */
	@Override
	public boolean willChangeBounds() {
		return true;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// On the last frame the view is hidden, not set to height 0. Example: startHeight 200 at
		// time 0.25 gives 200 - 50 = 150.
		if (interpolatedTime == 1f) {
			view.setVisibility(View.GONE);
		} else {
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = startHeight - (int) (startHeight * interpolatedTime);
			view.requestLayout();
		}
	}
}
