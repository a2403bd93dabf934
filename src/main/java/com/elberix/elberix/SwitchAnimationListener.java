/*
 * Chains fly animations on one image view. Each time an animation ends, it asks the start activity
 * to build a fresh one from the same durations, ratios, image resources and loop flag, then starts
 * it on the same view.
 */
package com.elberix.elberix;

import android.view.animation.Animation;
import android.widget.ImageView;

final class SwitchAnimationListener implements Animation.AnimationListener {
	final StartActivity activity;
	final ImageView imageView;
	final long minDuration;
	final long maxDuration;
	final float floorRatio;
	final float ceilRatio;
	final int resFor1;
	final int resFor2;
	final boolean loop;

	SwitchAnimationListener(final StartActivity activity, final ImageView imageView, final long minDuration, final long maxDuration, final float floorRatio, final float ceilRatio, final int resFor1, final int resFor2, final boolean loop) {	
		super();
		this.activity = activity;
		this.imageView = imageView;
		this.minDuration = minDuration;
		this.maxDuration = maxDuration;
		this.floorRatio = floorRatio;
		this.ceilRatio = ceilRatio;
		this.resFor1 = resFor1;
		this.resFor2 = resFor2;
		this.loop = loop;
	}
	
	/**
	 * Every stored value is passed back unchanged, so each step of the chain is built the same
	 * way; the loop flag is handed to createFlyAnimation rather than read here.
	 */
	@Override
	public final void onAnimationEnd(final Animation anim) {
		// Start the next part of the animation
		this.imageView.startAnimation(this.activity.createFlyAnimation(this.imageView, this.minDuration, this.maxDuration, this.floorRatio, this.ceilRatio, resFor1, resFor2, loop));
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
