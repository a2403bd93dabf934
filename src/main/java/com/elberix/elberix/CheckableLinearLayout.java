/*
 * Row layout that keeps its own checked flag for the list's single-choice mode and repaints its
 * background every time the flag changes.
 */
package com.elberix.elberix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Server list row. The single-choice list checks the connected profile's row, which then shows a
 * green background.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private boolean checked;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// When unchecked, color 0 is fully transparent, so any background the row had is replaced
		// and not restored.
		setBackgroundColor(checked ? getResources().getColor(R.color.green) : 0);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
