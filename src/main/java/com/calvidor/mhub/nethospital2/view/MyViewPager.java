/*
 * ViewPager whose touch handling swallows any IllegalArgumentException thrown by the superclass.
 */
package com.calvidor.mhub.nethospital2.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放 PhotoView 图片的 ViewPager：缩放手势中 ViewPager 会抛出
 * "pointerIndex out of range"，在这里忽略
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// On that exception the event is reported as not intercepted, so it goes on to the
			// child page.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Reports the event as not handled, so the pager skips just that event.
			return false;
		}
	}
}
