/*
 * Base adapter for simple lists. getView obtains a holder for the row from ViewHolder.get with the
 * fixed item layout id, then passes it, the item and the position to the subclass's setView.
 * selectedView stores one selected position in mPosition and redraws, so setView can compare
 * position with mPosition to mark the chosen row.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvidor.mhub.nethospital2.util.ViewHolder;

import java.util.List;

/**
 * 通用适配器：每行用 layoutId 布局，由子类在 setView 中填写
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mDatas;
	private final int mItemLayoutId;
	// 选中的位置，-1 为未选
	protected int mPosition = -1;

	public CommonAdapter(Context context, List<T> datas, int itemLayoutId) {
		mContext = context;
		mDatas = datas;
		mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
		setView(holder, getItem(position), position);
		return holder.getConvertView();
	}

	/**
	 * 选中一行并刷新
	 */
	public void selectedView(int position) {
		mPosition = position;
		notifyDataSetChanged();
	}

	public abstract void setView(ViewHolder holder, T item, int position);
}
