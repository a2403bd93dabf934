/*
 * A TextView that loads the Open Sans Light typeface from the app assets when it is constructed
 * with attributes, as from XML. The context-only constructor keeps the default typeface.
 */
package com.elberix.elberix;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class TextViewCustomFont extends TextView {

	public TextViewCustomFont(Context context) {
		super(context);
	}

	public TextViewCustomFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFont(context, "fonts/OpenSans-Light.ttf");
	}

	public TextViewCustomFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadFont(context, "fonts/OpenSans-Light.ttf");
	}

	/**
	 * Creates a new Typeface from the asset for each view. If loading throws, the error is logged,
	 * false is returned and the view keeps its current typeface.
	 */
	private boolean loadFont(Context mycontext, String font) {
		Typeface typeface;
		try {
			typeface = Typeface.createFromAsset(mycontext
					.getAssets(), font);
		} catch (Exception e) {
			Log.e("TextView", "Could not get typeface: "
					+ e.getMessage());
			return false;
		}
		this.setTypeface(typeface);
		return true;
	}
}
