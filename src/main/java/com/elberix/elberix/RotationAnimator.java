package com.elberix.elberix;

import android.view.animation.Interpolator;

/**
 * Runs once per posted frame until the duration has passed, then snaps to endAngle and reports.
 */
final class RotationAnimator implements Runnable {
    // Animates the rotation of the switch step by step
	final RotatingSwitchView view;
    final long startTime;
    final long duration;
    final Interpolator interpolator;
    final float deltaAngle;
	final float endAngle;
	final boolean animate;

    RotationAnimator(final RotatingSwitchView view, final long startTime, final long duration, final Interpolator interpolator, final float deltaAngle, final float endAngle, final boolean animate) {
		this.view = view;
		this.startTime = startTime;
		this.duration = duration;
		this.interpolator = interpolator;
		this.deltaAngle = deltaAngle;
		this.endAngle = endAngle;
		this.animate = animate;
	}
    
	@Override
    public final void run() {
    	// Animate one step, but do not repeat if we have animated for an amount of time equal to the time specified by the duration parameter
        float elapsed = (float)(System.currentTimeMillis() - this.startTime) / this.duration;
        if (elapsed > 1.0f) {
            elapsed = 1.0f;
        }
        final float interpolated = interpolator.getInterpolation(elapsed);
        // Rotates only by the change since the last step. With deltaAngle 180, interpolation 0.3
        // to 0.5 adds 36 degrees.
        final float angleRatio = interpolated - this.view.animationOffset;
        // animationOffset must be 0 when the animation starts, or the total rotation falls short
        // of deltaAngle.
        this.view.animationOffset = interpolated;
        final float newAngle = deltaAngle * angleRatio;
        // postRotate adds to the matrix already applied, so each step is relative, about the
        // view's centre.
        this.view.getImageMatrix().postRotate(newAngle, this.view.getMeasuredWidth() / 2, this.view.getMeasuredHeight() / 2);
        this.view.rotation += newAngle;
        this.view.invalidate();
        if (elapsed < 1.0f) {
            // Re-posts itself to run again on the view's message queue.
            view.post(this);
        } else {
        	// Snap to the exact end angle
            if (this.view.rotation != this.endAngle) {
            	// Removes accumulated float error so the final angle is exact.
            	this.view.getImageMatrix().postRotate(this.endAngle - this.view.rotation, this.view.getMeasuredWidth() / 2, this.view.getMeasuredHeight() / 2);
            	this.view.rotation = this.endAngle;
            	this.view.invalidate();
            }
            // The state is updated before the next queued switch runs and before the listener is
            // called, so the listener sees the new switchedOn.
            view.updateSwitchedOn();
            this.view.runNextSwitch();
            // Notify the listener that the switch has finished changing
            if (this.view.switchListener != null) {
            	this.view.switchListener.onCheckedChanged(this.view.switchedOn, animate);
            }
        }
    }
}
