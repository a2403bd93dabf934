/*
 * Each draw, while updates are enabled, recomputes the time left until BartApi's expireTime and
 * shows it as a countdown, or shows a trial or license expired message at zero. The text changes
 * only when the view is redrawn. getTimeLeft returns the value from the last such draw.
 */
package com.elberix.elberix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.util.concurrent.TimeUnit;

@SuppressLint("DefaultLocale")
public class TimerView extends TextViewCustomFont {

	private boolean updateEnabled = true;
	private long remainingMillis;


	public TimerView(Context context) {
		super(context);
	}

	public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onDraw(Canvas canvas) {
		
        if(updateEnabled) {
			// A negative value, meaning the expiry has already passed, is clamped to 0 so the
			// expired branch handles it.
			remainingMillis = BartApi.getInstance().expireTime - System.currentTimeMillis();
			if( remainingMillis < 0 ) {
				remainingMillis = 0;
			}
			if(remainingMillis == 0) {
				
				if(BartApi.getInstance().trial){
					
					setText("Trial expired");
					
				} else {
					setText("License expired");
				}
			}else{
						// Over 3 days shows days. Over 24 hours shows hours, so 77 h gives "77
						// hours left". From 60 minutes on gives "1h 30m left" for 90 min. Otherwise
						// it shows minutes and seconds.
						if( TimeUnit.MILLISECONDS.toDays(remainingMillis) > 3 ) {
							
							setText( TimeUnit.MILLISECONDS.toDays(remainingMillis) + ( TimeUnit.MILLISECONDS.toDays(remainingMillis) == 1l ? " day" : " days" ) + " left");
						} else {
							if( TimeUnit.MILLISECONDS.toHours(remainingMillis) > 24 ) {
								setText(TimeUnit.MILLISECONDS.toHours(remainingMillis) + " hours left");
							} else {
								if(  TimeUnit.MILLISECONDS.toMinutes(remainingMillis) >= 60 ) {
									long toSeconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis);
									
									// Example: exactly 24 hours is not over 24 but is 1440
									// minutes, so 86400 s shows "24h 00m left".
									setText( String.format(
											"%dh %02dm left",
											toSeconds / 3600,
											(toSeconds % 3600) / 60 
											));
								} else {
									// Under an hour; for example, 125 s gives "02m 05s left".
									long toSeconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis);
									setText( String.format(
											"%02dm %02ds left",
											(toSeconds % 3600) / 60, 
											toSeconds % 60
										) );
								}

							}
							
						}
	
			}	
			
        }
		super.onDraw(canvas);
	}
	
	public long getTimeLeft() {
		return remainingMillis;
	}

	public void setUpdateEnabled(boolean enabled) {
		// Disabling clears the text. remainingMillis keeps its last value, so getTimeLeft still
		// returns it.
		if(!enabled)
			setText("");
		this.updateEnabled = enabled;
	}
}
