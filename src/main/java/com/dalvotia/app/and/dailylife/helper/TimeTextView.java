/*
 * A compound view that counts down hours, minutes and seconds. setTime parses the three values,
 * draws them, and posts a Handler message one second later. Each message decrements the time
 * through computeTime, redraws, and posts the next tick. Reaching 00:00:00, or calling
 * stopComputeTime, clears run, and the next message then ends the chain without posting again.
 */
package com.dalvotia.app.and.dailylife.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;

/**
 * How to use this class?
 * Example 1:
 * <pre>TimeTextView tiv = (TimeTextView) findViewById(R.id.time);
 * tiv.setTime("1", "25", "33");</pre>
 *
 *
 * Example 2:
 * <pre>TimeTextView tiv = new TimeTextView(getApplicationContext());
 * LayoutParams layoutParams = new LayoutParams(width, height);
 * tiv.setLayoutParams(layoutParams);
 * tiv.setTime("1", "25", "33");</pre>
 *
 */
public class TimeTextView extends LinearLayout {

	private Context mContext;
	private long hours;
	private long minutes;
	private long seconds;
	private TextView mHour;
	private TextView mMinute;
	private TextView mSecond;
	/**
	 * Gates the tick chain. It is cleared at zero or by stopComputeTime, and reset by setTime.
	 */
	private boolean run = true;

	public TimeTextView(Context context) {
		super(context);
		mContext = context;
		inflateLayout();
	}

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflateLayout();
	}

	@SuppressLint("NewApi")
	public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		inflateLayout();
	}

	/**
	 * The layout is added as a child, so the id lookups below search that inflated subtree.
	 */
	private void inflateLayout() {
		View layout = LayoutInflater.from(mContext).inflate(
				R.layout.view_time_count_down, null);
		addView(layout);

		mHour = (TextView) findViewById(R.id.txvHour);
		mMinute = (TextView) findViewById(R.id.txvMinute);
		mSecond = (TextView) findViewById(R.id.txvSecond);
	}

	public void setColonWhite() {
		int color = ContextCompat.getColor(getContext(), android.R.color.white);
		((TextView) findViewById(R.id.txvColon1)).setTextColor(color);
		((TextView) findViewById(R.id.txvColon2)).setTextColor(color);
	}

	/**
	 * Empty values count as 0, and non-numeric text throws NumberFormatException. For example,
	 * ("1", "25", "33") shows 01:25:33.
	 */
	public void setTime(String hour, String minute, String second) {
		if (TextUtils.isEmpty(hour)) {
			hours = 0;
		} else {
			hours = Long.parseLong(hour);
		}
		if (TextUtils.isEmpty(minute)) {
			minutes = 0;
		} else {
			minutes = Long.parseLong(minute);
		}
		if (TextUtils.isEmpty(second)) {
			seconds = 0;
		} else {
			seconds = Long.parseLong(second);
		}

		run = true;
		setUi();
		// Clearing pending ticks first keeps repeated setTime calls from running two chains that
		// decrement twice per second.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	private void setUi() {
		// At zero the loop stops, but the digits are still drawn so the view shows 00:00:00.
		if (hours == 0 && minutes == 0 && seconds == 0) {
			hours = 0;
			minutes = 0;
			seconds = 0;
			stopComputeTime();
		}
		
		// Values below 10 get a leading zero, for example 5 becomes "05" while 12 stays "12".
		mHour.setText("" + (hours < 10 ? "0" + String.valueOf(hours) : hours));
		mMinute.setText(""
				+ (minutes < 10 ? "0" + String.valueOf(minutes) : minutes));
		mSecond.setText(""
				+ (seconds < 10 ? "0" + String.valueOf(seconds) : seconds));
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// When run is false the message is dropped and no further tick is posted, which
				// ends the countdown.
				if (run) {
					if (computeTime()) {
						setUi();
						handler.sendEmptyMessageDelayed(0, 1000);
					}
				}
				break;
			}
		}
	};

	private boolean computeTime() {
		// Borrowing example: 1:00:00 makes seconds -1, which becomes 59; minutes then goes to -1,
		// becomes 59, and hours drops to 0, giving 0:59:59.
		seconds = seconds - 1;
		if (seconds < 0) {
			minutes = minutes - 1;
			seconds = 59;
			if (minutes < 0) {
				minutes = 59;
				hours = hours - 1;

			}
		}
		return true;
	}

	public void stopComputeTime() {
		run = false;
	}
}
