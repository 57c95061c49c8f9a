/*
 * Caches one inflated list row and the child views looked up in it, so an adapter can reuse
 * recycled rows. get either inflates a new row, whose root carries the holder as its tag, or reads
 * that tag back from a recycled convertView. getView resolves each id once per row, and the
 * chained setters fill views through it.
 */
package com.calvidor.mhub.nethospital2.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * CommonAdapter 的通用 ViewHolder：缓存一行中找过的控件
 */
public class ViewHolder {

	private final SparseArray<View> mViews;
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mViews = new SparseArray<View>();
		// Inflating with the parent but attachToRoot false gives the row the parent's layout
		// params without adding it to the parent; the list adds it itself.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// This tag is what get reads back when the row is recycled.
		mConvertView.setTag(this);
	}

	/**
	 * 取得一行的 ViewHolder：convertView 为空时新建
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// A recycled convertView must be a row made here; any other tag fails this cast with a
		// ClassCastException.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			// Each id is searched in the row once; later calls for the same id come from the
			// SparseArray.
			mViews.put(viewId, view);
		}
		// The cast is unchecked, so asking for the wrong view type fails only where the caller
		// assigns the result.
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}

	public ViewHolder setLayoutBackground(int viewId, int color) {
		View view = getView(viewId);
		view.setBackgroundColor(color);
		return this;
	}

	/**
	 * 用 ImageLoader 显示图片，uri 如 "file://..."、"drawable://..."
	 */
	public ViewHolder setImageViewWithDisplayImageOptionsByStringURL(int viewId, String uri,
			DisplayImageOptions options) {
		ImageView view = getView(viewId);
		ImageLoader.getInstance().displayImage(uri, view, options);
		return this;
	}

	public ViewHolder setImageViewWithDisplayImageOptionsByStringURL(int viewId, String uri,
			DisplayImageOptions options, ImageLoadingListener listener) {
		ImageView view = getView(viewId);
		ImageLoader.getInstance().displayImage(uri, view, options, listener);
		return this;
	}
}
