/*
 * Grid adapter over a list of image file paths; each cell shows the image loaded by ImageLoader
 * from a file URI, plus a checkbox. Selection lives in a map keyed by path rather than by
 * position, so it survives view recycling and the removal of other items. getSelectItems rebuilds
 * the selected paths in list order from that map. clearSelectMap unchecks every cell, and remove
 * drops a path from both the list and the map.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.calvidor.mhub.nethospital2.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 一个相册中的图片：每格一张缩略图和一个复选框，记下选中的图片
 */
public class ChildAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> list; // 图片路径
	private GridView mGridView;
	// 路径 -> 是否选中
	private HashMap<String, Boolean> mSelectMap = new HashMap<String, Boolean>();

	public ChildAdapter(Context context, List<String> list, GridView mGridView) {
		this.mContext = context;
		this.list = list;
		this.mGridView = mGridView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			// Inflated against mGridView with attachToRoot false, so layout params come from the
			// grid without adding the view to it.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_child_item, mGridView, false);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.child_image);
			viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.child_checkbox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final String path = list.get(position);
		// State is reset from the map on every bind because a recycled view still shows the
		// previous path's box; a path never touched reads as null and so shows unchecked.
		viewHolder.mCheckBox.setChecked(Boolean.TRUE.equals(mSelectMap.get(path)));
		// Both listeners are replaced on every bind so that they capture the current path rather
		// than the one the recycled view last showed.
		viewHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A CheckBox toggles itself before its click listener runs, so isChecked already
				// gives the new state.
				mSelectMap.put(path, viewHolder.mCheckBox.isChecked());
			}
		});
		// 点图片也可以选中或取消
		viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHolder.mCheckBox.toggle();
				mSelectMap.put(path, viewHolder.mCheckBox.isChecked());
			}
		});
		ImageLoader.getInstance().displayImage("file://" + path, viewHolder.mImageView);
		return convertView;
	}

	/**
	 * 选中的图片路径，按列表顺序
	 */
	public ArrayList<String> getSelectItems() {
		ArrayList<String> selectItems = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			// Walks the list rather than the map, so stale entries are ignored and the result
			// follows grid order.
			if (Boolean.TRUE.equals(mSelectMap.get(list.get(i)))) {
				selectItems.add(list.get(i));
			}
		}
		return selectItems;
	}

	public void clearSelectMap() {
		mSelectMap.clear();
		notifyDataSetChanged();
	}

	public void remove(String path) {
		// list is the caller's own list, so the path disappears there too; List.remove(Object)
		// drops only the first equal entry.
		list.remove(path);
		mSelectMap.remove(path);
		notifyDataSetChanged();
	}

	public static class ViewHolder {
		public ImageView mImageView;
		public CheckBox mCheckBox;
	}
}
