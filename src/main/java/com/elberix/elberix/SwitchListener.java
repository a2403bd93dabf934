package com.elberix.elberix;

/**
 * Callbacks for RotatingSwitchView; onCheckedChanged comes only after the animation ends.
 */
public interface SwitchListener {
	
	/**
	 * Called after the rotation animation of the switch has finished.
	 * @param switchedOn The state of the switch (on: true, off: false)
	 * @param animate Whether the change is animated (false for a silent turnOn or turnOff)
	 */
	public void onCheckedChanged(boolean switchedOn, boolean animate);
	
	/**
	 * Called while the switch is changing.
	 * @param switchedOn The state of the switch (on: true, off: false)
	 * @param animate Whether the change is animated (false for a silent turnOn or turnOff)
	 */
	public void onCheckedChanging(boolean switchedOn, boolean animate);
}
