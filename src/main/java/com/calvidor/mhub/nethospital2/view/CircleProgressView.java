/*
 * Draws a ring progress indicator. setProgress clamps the fraction and asks for a redraw. onDraw
 * paints a grey full ring, a coloured arc for the completed part starting at the top, and the
 * rounded percentage in the centre, all sized from the view's shorter side.
 */
package com.calvidor.mhub.nethospital2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度：进度为 0 到 1，环上画出完成的部分，中间显示百分比
 */
public class CircleProgressView extends View {

	private float mProgress = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public CircleProgressView(Context context) {
		super(context);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param progress 完成的比例，0 到 1
	 */
	public void setProgress(float progress) {
		// Clamps into 0..1: 1.5 becomes 1 and -0.2 becomes 0.
		mProgress = Math.max(0, Math.min(1, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		// The oval sits in the centred square, inset by half the stroke so the ring stays inside
		// the view: a 200x100 view gives size 100, stroke 10 and an oval from 55,5 to 145,95.
		mOval.set((getWidth() - size) / 2 + stroke / 2, (getHeight() - size) / 2 + stroke / 2,
				(getWidth() + size) / 2 - stroke / 2, (getHeight() + size) / 2 - stroke / 2);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.parseColor("#D9D9D9"));
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		mPaint.setColor(Color.parseColor("#2BB3A3"));
		// -90 degrees is twelve o'clock, and the sweep runs clockwise: 0.25 gives a 90 degree arc.
		canvas.drawArc(mOval, -90, 360 * mProgress, false, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(size / 4);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.parseColor("#333333"));
		// Ascent is negative, so this baseline puts the text's vertical middle on the view's
		// middle.
		float baseline = getHeight() / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
		// A progress of 0.456 shows as "46%".
		canvas.drawText(Math.round(mProgress * 100) + "%", getWidth() / 2f, baseline, mPaint);
	}
}
