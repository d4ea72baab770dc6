package com.dranevel.guru.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.annotation.NonNull;

/**
 * Utility class containing standardized methods for animating views in the app,
 * including fades, collapse and expansion.
 */
public final class ViewAnimations {
	/**
	 * The fade lasts 250 ms, and visibility is updated only when it ends.
	 */
	public static final void fade(@NonNull final View view, boolean visible) {
		view.animate()
				.setDuration(250L)
				.alpha(visible ? 1f : 0f)
				.setListener(new FadeAnimatorListener(view, visible));
	}

	public static final void collapse(@NonNull final View view) {
		final int startHeight = view.getMeasuredHeight();
		Animation collapseAnimation = new CollapseAnimation(view, startHeight);
		// Two milliseconds per dp of height: 300 px at density 2.0 is 150 dp, which gives 300 ms.
		collapseAnimation.setDuration((long) (startHeight / view.getContext().getResources().getDisplayMetrics().density) * 2);
		view.startAnimation(collapseAnimation);
	}

	public static final void expand(@NonNull final View view) {
		// Measures the target height at the parent's width before the view is shrunk to 1 px.
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int startHeight = view.getMeasuredHeight();
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);

		Animation expandAnimation = new ExpandAnimation(view, startHeight);
		expandAnimation.setDuration((long) (startHeight / view.getContext().getResources().getDisplayMetrics().density) * 2);

		// No animation starts when the current height already equals the measured height, and
		// the view keeps its full height.
		if (view.getHeight() != startHeight) {
			view.startAnimation(expandAnimation);
		} else {
			view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}
}
