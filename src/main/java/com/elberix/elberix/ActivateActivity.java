/*
 * Sends the serial the user typed to BartApi on each tap, and logs an analytics event labelled
 * with the calling screen. The activity listens to BartApi from onCreate until onDestroy. Only
 * replies that arrive through onResponse move the screen forward, and they are expected in order:
 * first the enterserial reply, then a status reply.
 */
package com.elberix.elberix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import org.json.JSONObject;

/**
 * Serial entry. BartApi requests the status after the enterserial reply; that status decides:
 * activated returns a result with extra "activated", otherwise the user is told.
 */
public class ActivateActivity extends Activity implements ApiListener, View.OnClickListener {

	String callActivity;
	EditText serialEdit;
	// Set by the enterserial reply, so only the status that follows it decides.
	boolean serialEntered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate);
		setTitle(R.string.activate_title);

		callActivity = getIntent().getStringExtra("fromScreen");
		// An absent extra becomes the empty string, so the analytics label is never null.
		if (callActivity == null) {
			callActivity = "";
		}

		serialEdit = (EditText) findViewById(R.id.activate_serial);
		findViewById(R.id.activate_button).setOnClickListener(this);
		// Registered here and removed in onDestroy, so replies stop reaching a destroyed screen.
		BartApi.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		BartApi.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Leading and trailing spaces are trimmed before sending; the event is logged on every
		// tap, whatever the reply turns out to be.
		BartApi.getInstance().enterSerial(serialEdit.getText().toString().trim());
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("Activate", "tapActivate", callActivity, 0L).build());
	}

	@Override
	public void onResponse(JSONObject json, String requestUrl, String appVersion) {
		if (requestUrl.equals("https://api.service.example/api/enterserial")) {
			serialEntered = true;
		} else if (serialEntered && requestUrl.equals("https://api.service.example/api/status")) {
			// The flag is cleared before the check, so a later status reply that no new serial
			// caused is ignored, even when this one was rejected.
			serialEntered = false;
			if (BartApi.getInstance().activated) {
				setResult(RESULT_OK, new Intent().putExtra("activated", true));
				finish();
			} else {
				Toast.makeText(this, R.string.activate_not_accepted, Toast.LENGTH_LONG).show();
			}
		}
	}
}
