package com.elberix.elberix;

/**
 * Callbacks for RotatingSwitchView; onCheckedChanged comes only after the animation ends.
 */
public interface SwitchListener {
	
	/**
	 * Called after the rotation animation of the switch has finished.
	 * @param switchedOn The state of the switch (on: true, off: false)
	 * @param clockwise The direction of the rotation
	 */
	public void onCheckedChanged(boolean switchedOn, boolean clockwise);
	
	/**
	 * Called while the switch is changing.
	 * @param switchedOn The state of the switch (on: true, off: false)
	 * @param clockwise The direction of the rotation
	 */
	public void onCheckedChanging(boolean switchedOn, boolean clockwise);
}
