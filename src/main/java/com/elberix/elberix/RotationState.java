package com.elberix.elberix;

/**
 * Holds an angle and checked flag for one view.
 */
final class RotationState {
	final RotatingSwitchView view;
    float angle;
    boolean checked;
    
    public RotationState(RotatingSwitchView view, float angle, boolean checked) {
		this.view = view;
        this.angle = angle;
		
		this.checked = checked;
	}
}
