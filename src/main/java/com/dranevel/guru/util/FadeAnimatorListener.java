/*
 * Listener for a view fade that sets the view's final visibility when the animation ends.
 */
package com.dranevel.guru.util;

import android.animation.Animator;
import android.view.View;

public final class FadeAnimatorListener implements Animator.AnimatorListener {
    /**
     * True targets VISIBLE; false targets GONE, which also frees the view's layout space, unlike
     * INVISIBLE.
     */
    final boolean visible;

    final View view;

    /**
     * The same view given to the animator should be passed here.
     */
    FadeAnimatorListener(View view, boolean visible) {
        this.view = view;
        this.visible = visible;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Visibility changes only when the fade finishes. A cancelled fade leaves visibility
        // unchanged.
        this.view.setVisibility(this.visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }
}
