package com.elberix.elberix;

/**
 * Holds a target angle and animate flag for one view.
 */
final class RotationState {
	final RotatingSwitchView view;
    float angle;
    boolean animate;
    
    public RotationState(RotatingSwitchView view, float angle, boolean animate) {
		this.view = view;
        this.angle = angle;
		
		this.animate = animate;
	}
}
