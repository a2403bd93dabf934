/*
 * Makes a square image button act as an on/off switch, turned by rotating its image between -45
 * and 45 degrees. Touches either drag the image within that range or, if short and nearly still,
 * count as a tap; on release the switch is sent to one end. turnOn and turnOff queue end angles,
 * and runNextSwitch takes one at a time, posting a RotationAnimator and setting animating. While
 * animating is set, runNextSwitch leaves the queue alone. updateSwitchedOn clears the flag and
 * derives the state from the final rotation.
 */
package com.elberix.elberix;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;

import java.util.LinkedList;

public class RotatingSwitchView extends SquareImageButton {

	private final float minAngle = -45;

	private final float maxAngle = 45;

	private final int baseAnimDuration = 200;

	/**
	 * A release counts as a tap only within tapTimeout ms of touch-down and within tapSlop of the
	 * touch-down point, in units of the view's size, so 0.05 is 5% of its width or height.
	 */
	private final long tapTimeout = 500;

	private final float tapSlop = 0.05f;

	/**
	 * Current image rotation in degrees. Drags keep it within minAngle..maxAngle, and a positive
	 * value means on.
	 */
	float rotation = 0;

	private float lastTouchAngle = 0;

	private long touchDownTime = 0;

	private PointF touchDownPoint = new PointF(0, 0);

	public boolean switchedOn = false;

	boolean animating = false;

	SwitchListener switchListener = null;

	/**
	 * Target angles not yet started. turnOn and turnOff skip adding a target that equals the last
	 * one queued.
	 */
	private LinkedList<RotationState> pendingSwitches = new LinkedList<RotationState>();

	float animationOffset = 0;

	private boolean touchable = true;

	public RotatingSwitchView(Context context) {
		super(context);
	}

	public RotatingSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RotatingSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchable(boolean value){
	    touchable = value;
	}
	
	// Angle of a point relative to the view's centre, in degrees, measured from straight up.
	private static double angleOf(double xCenteredDifference, double yCenteredDifference) {
		return Math.toDegrees(Math.atan2(yCenteredDifference, xCenteredDifference) + (Math.PI / 2d));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || !touchable) {
			return true;
		}
		// Coordinates are normalised to -0.5..0.5 around the centre, so angles and tapSlop don't
		// depend on the view's pixel size.
		float x = event.getX() / getMeasuredWidth() - 0.5f;
		float y = event.getY() / getMeasuredHeight() - 0.5f;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchAngle = (float) angleOf(x, y);
				touchDownPoint.set(x, y);
				touchDownTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				// Example: a release 300 ms after touch-down that moved 0.02 in x and 0.01 in y is
				// a tap and flips the state; one that moved 0.1 is treated as a drag.
				boolean tap = (System.currentTimeMillis() - touchDownTime < tapTimeout && Math.abs(x - touchDownPoint.x) < tapSlop && Math.abs(y
						- touchDownPoint.y) < tapSlop);
				if (tap) {
					com.google.analytics.tracking.android.EasyTracker.getInstance(getContext()).send(
							com.google.analytics.tracking.android.MapBuilder.createEvent("Home", "MainButton", "tap", 0L).build());
					
					if (switchedOn) {
						turnOff(true);
					} else {
						turnOn(true);
					}
				} else {
					// After a drag the switch snaps to whichever side it is on, and exactly 0 goes
					// off.
					if (rotation > 0) {
						turnOn(true);
					} else {
						turnOff(true);
					}
				}
				return false;
			case MotionEvent.ACTION_MOVE: {
				if (getMeasuredHeight() > 0 && getMeasuredWidth() > 0) {
					float angle = (float) angleOf(x, y);
					float target = rotation + angle - lastTouchAngle;
					// A move that would carry the rotation past either limit is dropped whole, and
					// lastTouchAngle is not updated, so the next move is measured from the last
					// accepted angle.
					if (!(target > maxAngle) && !(target < minAngle)) {
						getImageMatrix().postRotate(angle - lastTouchAngle, getMeasuredWidth() / 2,
								getMeasuredHeight() / 2);
						rotation += (angle - lastTouchAngle);
						invalidate();
						lastTouchAngle = angle;
					}
					invalidate();
				}
				break;
			}
		}
		return true;
	}

	// Ends the animation and takes the state from the rotation reached (0 counts as off).
	final void updateSwitchedOn() {
		animating = false;
		switchedOn = rotation > 0;
	}

	protected final void runNextSwitch() {
		if (animating || pendingSwitches.isEmpty()) {
			return;
		}
		RotationState state = pendingSwitches.getFirst();

		float targetValue = state.angle;
		boolean shouldAnimate = state.animate;

		// The state flips as soon as an end angle is taken from the queue, before any animation
		// runs, so the listener already sees the new state in onCheckedChanging.
		if (targetValue == maxAngle) {
			switchedOn = true;
		} else if (targetValue == minAngle) {
			switchedOn = false;
		}
		OvershootInterpolator bounce = new OvershootInterpolator();
		long startTime = System.currentTimeMillis();
		float diff = targetValue - rotation;
		// If the image is already within 0.001 degree of the target, nothing is posted and the
		// entry is simply removed below.
		if (!(Math.abs(diff) < 0.001f)) {
			// Duration scales with distance. A full swing from -45 to 45 gives diff 90, so 90 / 45
			// * 200 = 400 ms; from 0 to 45 gives 200 ms.
			long animTime = (long) ((Math.abs(diff) / maxAngle) * baseAnimDuration);
			if (animTime > 0) {
				animationOffset = 0;
				if (switchListener != null) {
					switchListener.onCheckedChanging(switchedOn, shouldAnimate);
				}
				animating = true;
				post(new RotationAnimator(this, startTime, animTime, bounce, diff, targetValue, shouldAnimate));
			}
		}
		pendingSwitches.removeFirst();
	}

	@Override
	protected boolean setFrame(int left, int top, int right, int bottom) {
		boolean ret = super.setFrame(left, top, right, bottom);
		// The stored rotation is applied to the image matrix again on every frame change, around
		// the new centre.
		getImageMatrix().postRotate(rotation, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		invalidate();
		return ret;
	}

	public final void turnOffSilently() {
		turnOff(false);
	}

	public final void turnOff(boolean shouldAnimate) {
		// Repeated requests collapse: a second turnOff while an off target is last in the queue
		// adds nothing, but the queue is still given a chance to run.
		if (pendingSwitches.isEmpty() || (pendingSwitches.getLast().angle != minAngle)) {
			pendingSwitches.add(new RotationState(this, minAngle, shouldAnimate));
		}
		runNextSwitch();

	}

	public final void turnOnSilently() {
		turnOn(false);
	}

	public final void turnOn(boolean shouldAnimate) {
		if (pendingSwitches.isEmpty() || (pendingSwitches.getLast().angle != maxAngle)) {
			pendingSwitches.add(new RotationState(this, maxAngle, shouldAnimate));
		}
		runNextSwitch();
	}

	public SwitchListener getOnSwitchListener() {
		return switchListener;
	}

	public void setOnSwitchListener(SwitchListener listener) {
		switchListener = listener;
	}
}
