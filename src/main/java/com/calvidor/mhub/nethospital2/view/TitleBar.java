/*
 * Custom title bar view that inflates the titlebar layout into itself and keeps public references
 * to its background layout, two side buttons and centre text. Callers configure it through the
 * setters or by touching the fields directly. The centre can show text or a drawable rendered as
 * an inline HTML image: the resource id is written into the img source and turned back into a
 * Drawable by imageGetter.
 */
package com.calvidor.mhub.nethospital2.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;

public class TitleBar extends RelativeLayout {
	public RelativeLayout mRelativeLayout;
	public Button mButtonLeft;
	public Button mButtonRight;
	public TextView mTextViewCenter;

	public TitleBar(Context context) {
		// Passes null attributes so both constructors inflate the same layout.
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this as root adds the layout's views as children, so the findViewById
		// calls below search them.
		inflate(getContext(), R.layout.titlebar, this);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.relative_bg);
		mButtonLeft = (Button) findViewById(R.id.btn_titlebar_left);
		mButtonRight = (Button) findViewById(R.id.btn_titlebar_right);
		mTextViewCenter = (TextView) findViewById(R.id.tv_titlebar_center);
	}

	/**
	 * visibility takes a View constant such as VISIBLE or GONE; imageId is a drawable resource
	 * used as the button background.
	 */
	public void setButtonLeft(int visibility, String name, int imageId) {
		mButtonLeft.setVisibility(visibility);
		mButtonLeft.setText(name);
		mButtonLeft.setText(" ");
		mButtonLeft.setBackgroundResource(imageId);
	}

	public void setButtonRight(int visibility, String name, int imageId) {
		mButtonRight.setVisibility(visibility);
		mButtonRight.setText(name);
		mButtonRight.setBackgroundResource(imageId);
	}

	public void setTextViewCenter(CharSequence cs) {
		mTextViewCenter.setText(cs);
	}

	public void setTextViewCenter(int resId) {
		// Builds markup such as <img src="123">, so Html.fromHtml hands the id string to
		// imageGetter, which resolves it to the drawable.
		mTextViewCenter.setText(Html.fromHtml("<img src=\"" + resId + "\"> ", imageGetter, null));
	}

	public void setTextColorViewCenter(int color) {
		mTextViewCenter.setTextColor(color);
	}

	/** 设置titlebar的bg */
	public void setTitleBarBackground(int resId) {
		mRelativeLayout.setBackgroundResource(resId);
	}

	/**
	 * getMeasuredHeight is 0 until the view has been measured, so this is only meaningful after
	 * layout.
	 */
	public int getTitleBarHeight() {
		return getMeasuredHeight();
	}

	/** 把资源id转化为资源图片 */
	public Html.ImageGetter imageGetter = new Html.ImageGetter() {
		// Expects the source to be a decimal resource id as written by setTextViewCenter(int); a
		// non-numeric source throws NumberFormatException.
		public Drawable getDrawable(String source) {
			int resId = Integer.parseInt(source);
			// 根据id从资源文件中获取图片对象
			Drawable d = getResources().getDrawable(resId);
			// Html only draws an image whose bounds are set; using the intrinsic size shows it
			// unscaled.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};

}
