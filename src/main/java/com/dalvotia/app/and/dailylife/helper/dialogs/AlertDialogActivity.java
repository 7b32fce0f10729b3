/*
 * Builds a one-button alert from the extras that newIntent writes. A null or empty title hides the
 * title view, the message is shown as given, and the button keeps its layout text unless a
 * non-empty word is passed. A click takes the listener from finishForListener and calls it only
 * when one comes back.
 */
package com.dalvotia.app.and.dailylife.helper.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.DialogActivity;

/**
 * An alert: a title, a message and one button ("确定" unless another word is given). The button
 * closes the dialog and then calls the listener.
 */
public class AlertDialogActivity extends DialogActivity {

	public interface IOnClickListener {
		void onClick();
	}

	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_MESSAGE = "message";
	private static final String EXTRA_BUTTON = "button";

	/**
	 * Package-private, so only code in this package builds the intent; it carries no target class,
	 * which the caller sets, as DialogHelper.start does.
	 */
	static Intent newIntent(String title, String message, String button,
			IOnClickListener listener) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_BUTTON, button);
		return putListener(intent, listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_alert);

		Intent intent = getIntent();
		String title = intent.getStringExtra(EXTRA_TITLE);
		TextView titleView = (TextView) findViewById(R.id.txvTitle);
		// GONE rather than an empty text, so a missing title takes no space above the message.
		if (title == null || title.length() == 0) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
		}
		((TextView) findViewById(R.id.txvMessage)).setText(intent.getStringExtra(EXTRA_MESSAGE));

		Button button = (Button) findViewById(R.id.btnOk);
		String word = intent.getStringExtra(EXTRA_BUTTON);
		if (word != null && word.length() > 0) {
			button.setText(word);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IOnClickListener listener = finishForListener();
				if (listener != null) {
					listener.onClick();
				}
			}
		});
	}
}
