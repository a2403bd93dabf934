package com.elberix.elberix;

import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Chains animations: when one ends, a fly animation starts on the same view with the stored
 * parameters.
 */
final class SwitchAnimationListener implements Animation.AnimationListener {
	final StartActivity activity;
	final ImageView imageView;
	final long startDelay;
	final long duration;
	final float fromDegrees;
	final float toDegrees;
	final int pivotXType;
	final int pivotYType;
	final boolean reverse;

	SwitchAnimationListener(final StartActivity activity, final ImageView imageView, final long startDelay, final long duration, final float fromDegrees, final float toDegrees, final int pivotXType, final int pivotYType, final boolean reverse) {	
		super();
		this.activity = activity;
		this.imageView = imageView;
		this.startDelay = startDelay;
		this.duration = duration;
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.pivotXType = pivotXType;
		this.pivotYType = pivotYType;
		this.reverse = reverse;
	}
	
	@Override
	public final void onAnimationEnd(final Animation anim) {
		// Start the next part of the animation
		this.imageView.startAnimation(this.activity.createFlyAnimation(this.imageView, this.startDelay, this.duration, this.fromDegrees, this.toDegrees, pivotXType, pivotYType, reverse));
	}
	
	@Override
	public final void onAnimationRepeat(final Animation anim) {
		// Do nothing
	}
	@Override
	public final void onAnimationStart(final Animation anim) {
		// Do nothing
	}
}
