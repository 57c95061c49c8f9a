/*
 * Image view that draws a bitmap clipped to a circle, with up to two concentric border rings of
 * equal thickness read from XML attributes. onDraw shrinks the image circle by one thickness for
 * each ring with a non-zero colour. It scales the bitmap so its shorter side spans that circle,
 * then strokes the rings outward from its edge.
 */
package com.calvidor.mhub.nethospital2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calvidor.mhub.nethospital2.R;

/**
 * 圆形头像：图片裁成圆形，外面可画内、外两圈边框（属性见 roundedimageview）
 */
public class XCRoundAndOvalImageView extends ImageView {

	/**
	 * The thickness is in pixels and defaults to 0, which is also what the one-argument
	 * constructor leaves.
	 */
	private int mBorderThickness = 0;
	/**
	 * A colour of 0 means no ring, so a fully transparent colour also turns the ring off.
	 */
	private int mBorderInsideColor = 0;
	private int mBorderOutsideColor = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public XCRoundAndOvalImageView(Context context) {
		super(context);
	}

	public XCRoundAndOvalImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public XCRoundAndOvalImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		mBorderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		mBorderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		mBorderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		// recycle must come after the last read from the TypedArray.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Other drawables, and a view not yet laid out, are drawn by ImageView without the circle.
		if (!(drawable instanceof BitmapDrawable) || getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		// 边框各占一圈
		int borders = (mBorderInsideColor != 0 ? 1 : 0) + (mBorderOutsideColor != 0 ? 1 : 0);
		// Example: a 100x80 view with thickness 4 and both colours set gives radius 40 and image
		// radius 32.
		float imageRadius = radius - borders * mBorderThickness;
		// 图片按短边缩放后居中，铺满圆
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Continuing the example, a 200x100 bitmap gets scale 64/100 = 0.64 and becomes 128x64. It
		// is centred by translating it to -14,8, so its height exactly spans the circle.
		float scale = 2 * imageRadius / Math.min(bitmap.getWidth(), bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
		shader.setLocalMatrix(matrix);
		mPaint.setShader(shader);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx, cy, imageRadius, mPaint);
		// The shader is cleared so the rings are painted in solid colour.
		mPaint.setShader(null);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mBorderThickness);
		// Strokes are centred on their radius, so each ring starts half a thickness out. In the
		// example, the inner ring at 34 covers 32 to 36 and the outer at 38 covers 36 to 40,
		// reaching the view's edge.
		float borderRadius = imageRadius + mBorderThickness / 2f;
		if (mBorderInsideColor != 0) {
			mPaint.setColor(mBorderInsideColor);
			canvas.drawCircle(cx, cy, borderRadius, mPaint);
			borderRadius += mBorderThickness;
		}
		if (mBorderOutsideColor != 0) {
			mPaint.setColor(mBorderOutsideColor);
			canvas.drawCircle(cx, cy, borderRadius, mPaint);
		}
	}
}
