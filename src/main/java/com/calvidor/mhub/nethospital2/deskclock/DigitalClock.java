/*
 * A layout that shows the time in its timeDisplay child, as HH:mm in 24-hour mode and h:mm
 * otherwise. While live and attached, it listens for the system minute tick and clock changes to
 * refresh itself. The receiver is registered on attach and removed on detach, and mAttached keeps
 * both steps from running twice.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;

import java.util.Calendar;

/**
 * 数字时钟：在 timeDisplay 中显示时间。live 时每分钟随当前时间更新。
 */
public class DigitalClock extends LinearLayout {

	private TextView mTimeDisplay;
	private boolean mLive = true;
	/**
	 * True only while the receiver is registered; detaching unregisters only when it is set.
	 */
	private boolean mAttached;

	private final BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime(Calendar.getInstance());
		}
	};

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
		// Shows a time as soon as the layout is inflated, before any tick arrives.
		updateTime(Calendar.getInstance());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// setLive(false) must come before attach to stop the clock from following the current
		// time.
		if (mLive && !mAttached) {
			mAttached = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			getContext().registerReceiver(mTimeTickReceiver, filter);
			// Refreshes at once, since minutes may have passed while the view was off the window.
			updateTime(Calendar.getInstance());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAttached) {
			mAttached = false;
			getContext().unregisterReceiver(mTimeTickReceiver);
		}
	}

	public void updateTime(Calendar c) {
		// Calls made before inflation finishes are ignored.
		if (mTimeDisplay != null) {
			// 12-hour mode shows no AM/PM marker.
			String format = DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "h:mm";
			mTimeDisplay.setText(DateFormat.format(format, c));
		}
	}

	/**
	 * @param live false 时只显示 updateTime 给定的时间，不随当前时间更新
	 */
	public void setLive(boolean live) {
		mLive = live;
	}
}
