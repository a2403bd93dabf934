/*
 * Full-screen popup with a title, summary, image, OK button and cancel button, all taken from the
 * popup_dialog layout. OK runs confirm, which calls the PopupAction held in listener and then
 * dismisses; cancel only cancels. Callers fill the texts and image through the setters and must
 * assign listener before OK can be tapped.
 */
package com.elberix.elberix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PopupDialog extends Dialog {
	TextView titleView;
	TextView summaryView;
	Button okButton;
	private Button cancelButton;
	private ImageView imageView;
	PopupAction listener = null;

    public PopupDialog(Context context) {
		super(context, R.style.full_screen_dialog);
        this.setContentView(R.layout.popup_dialog);
        this.titleView = ((TextView) findViewById(R.id.popupTitle));
        this.summaryView = ((TextView) findViewById(R.id.popupSummary));
        this.okButton = ((Button) findViewById(R.id.okButton));
        this.cancelButton = ((Button) findViewById(R.id.cancelButton));
        this.imageView = ((ImageView) findViewById(R.id.popupImage));
        this.okButton.setOnClickListener(new PopupOkListener(this));
        this.cancelButton.setOnClickListener(new PopupCancelListener(this));
    }
    
    /**
     * The action runs while the dialog is still showing, and dismissal follows; listener must be
     * non-null by now.
     */
    public final void confirm() {
    	this.listener.onConfirm();
    	this.dismiss();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.getWindow().getAttributes().windowAnimations = R.style.full_screen_dialog_animations;
        super.onCreate(savedInstanceState);
    }

	public final void setImage(final int resId) {
    	this.imageView.setImageResource(resId);
	}

	public final void setTitle(final String title) {
		this.titleView.setText(title);
	}

	public final void setSummary(final String summary) {
    	this.summaryView.setText(summary);
	}

	public final void setLaterButtonText() {
		this.cancelButton.setText(R.string.later);
	}
	
	/**
	 * Looks the button up again by id instead of returning okButton; both refer to the view found
	 * in the constructor.
	 */
	public final Button getOkButton() {
		return (Button)this.findViewById(R.id.okButton);
	}
}
