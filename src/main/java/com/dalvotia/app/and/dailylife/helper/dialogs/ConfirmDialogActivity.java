/*
 * Builds a two-button question from the extras that newIntent writes. A null or empty title hides
 * the title view. The button words replace the layout texts only when the array holds at least
 * two, and entries past the second are ignored. Both buttons go through report, which takes the
 * listener from finishForListener and passes it 1 or 0.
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
 * A confirmation with two buttons. The first word (buttons[0], the affirmative one) reports 1, the
 * second (buttons[1]) reports 0. Closing the dialog any other way reports nothing.
 */
public class ConfirmDialogActivity extends DialogActivity {

	public interface IOnClickListener {
		void onClick(int which);
	}

	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_MESSAGE = "message";
	private static final String EXTRA_BUTTONS = "buttons";

	static Intent newIntent(String title, String message, String[] buttons,
			IOnClickListener listener) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_BUTTONS, buttons);
		return putListener(intent, listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm);

		Intent intent = getIntent();
		String title = intent.getStringExtra(EXTRA_TITLE);
		TextView titleView = (TextView) findViewById(R.id.txvTitle);
		if (title == null || title.length() == 0) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
		}
		((TextView) findViewById(R.id.txvMessage)).setText(intent.getStringExtra(EXTRA_MESSAGE));

		String[] buttons = intent.getStringArrayExtra(EXTRA_BUTTONS);
		Button yes = (Button) findViewById(R.id.btnYes);
		Button no = (Button) findViewById(R.id.btnNo);
		// With a null array, or one holding fewer than two words, both buttons keep their layout
		// texts; for example {"好"} changes neither.
		if (buttons != null && buttons.length >= 2) {
			yes.setText(buttons[0]);
			no.setText(buttons[1]);
		}
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				report(1);
			}
		});
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				report(0);
			}
		});
	}

	/**
	 * Shared by both buttons so they end the same way; when finishForListener returns null, the
	 * click reports to nobody.
	 */
	private void report(int which) {
		IOnClickListener listener = finishForListener();
		if (listener != null) {
			listener.onClick(which);
		}
	}
}
