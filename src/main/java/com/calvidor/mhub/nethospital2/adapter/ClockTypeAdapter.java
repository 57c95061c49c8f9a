/*
 * Lists clock types as rows with an icon chosen by type id, the type name, a selected or
 * unselected clock image, and alternating background colours. Whether a type counts as set is read
 * from the shared preferences file "UserLoadInfo_Pre". The key is built from the type id and the
 * current user id, in the same format that ClockTypeSubAdapter.ishashSub writes for parent types.
 * This adapter only reads that flag and never writes it.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.bean.ClockTypeBean;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;

import java.util.List;

/**
 * 一级页面的adapter
 */
public class ClockTypeAdapter extends BaseAdapter {
	
	private final String TAG = "AlarmAdapter";
	private Context mContext;// 定义一个上下文环境
	private List<ClockTypeBean> listClockTypeBeanInfo = null;// 定义一个ClockTypeBean型的链表
	private ClockTypeBean clocktypebean;// 定义ＣＴｙｐｅ对象。
	/**
	 * Package-visible handle on "UserLoadInfo_Pre". It is opened once in the constructor and read
	 * on every bind.
	 */
	SharedPreferences preferences = null;

	/**
	 * 自定义适配器构造函数,初始化需要的对象和变量;
	 * 
	 * @param context
	 *            上下文环境
	 * @param listalarmname
	 *            放有闹钟类型信息的链表
	 */
	public ClockTypeAdapter(Context context, List<ClockTypeBean> listalarmname) {
		this.mContext = context;
		this.listClockTypeBeanInfo = listalarmname;
		preferences = mContext.getSharedPreferences(
				"UserLoadInfo_Pre",
				Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return listClockTypeBeanInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return listClockTypeBeanInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row indexes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder = null;
		// An empty list leaves view null and returns null, since no row exists to bind.
		if (listClockTypeBeanInfo.size() == 0) {

		} else {
			// Kept in a field, but it is only used within this call.
			clocktypebean = listClockTypeBeanInfo.get(position);// 得到该序号的ClockTypeBean实例
			// 如果没有现成的ViewHolder可以复用，则需要创建一个新的ViewHolder
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.clocktypeitem, null);// 将item界面加载成一个对象
				viewHolder.clockicon = (ImageView) convertView
						.findViewById(R.id.clockicon);
				viewHolder.clock_title = (TextView) convertView
						.findViewById(R.id.clock_title);
				viewHolder.iv_isuserclock = (ImageView) convertView
						.findViewById(R.id.iv_isuserclock);
				viewHolder.rl_clock_item_bg = (RelativeLayout) convertView.
						findViewById(R.id.rl_clock_item_bg);
				// 将对象中各个View的信息保存到convertView中，以后就不用重新绘制
				convertView.setTag(viewHolder);
			} else {
				// A recycled row already carries the holder that setTag stored when it was
				// inflated.
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 对该convertView里的各个属性赋值
			int CTypeID = clocktypebean.getCTypeID();
			setTypeIcon(CTypeID, viewHolder.clockicon);
			viewHolder.clock_title.setText(clocktypebean.getCTypeName());
			// The user id is read on every bind, so after the logged-in user changes, the next
			// refresh shows that user's flags.
			int UserID = ToolHelp.getInstance(mContext).getUserInfo()
					.getiUserID();
			// Key format is isClockDate_<type>_<user>. For example, type 3 for user 42 reads
			// "isClockDate_3_42", and a missing key counts as not set.
			boolean isClockDate = preferences.getBoolean("isClockDate_"
					+ CTypeID + "_" + UserID, false);
			if (isClockDate) {
				viewHolder.iv_isuserclock
						.setImageResource(R.drawable.selectclock);
			} else {
				viewHolder.iv_isuserclock
						.setImageResource(R.drawable.unselectclock);
			}
			// Even positions get white and odd ones the other colour. Both branches run so that a
			// recycled row never keeps the stripe of its earlier position.
			if(position % 2 == 0){
                viewHolder.rl_clock_item_bg.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            else{
                viewHolder.rl_clock_item_bg.setBackgroundColor(Color.parseColor("#EEFAF9"));
            }
			
			view = convertView;
		}
		return view;

	}

	/**
	 * Types 1 to 8 and 10 have their own drawable; any other id, such as 9, falls to the default
	 * bglb image.
	 */
	private void setTypeIcon(int typeid, ImageView clockicon) {
		switch (typeid) {
		case 1:
			clockicon.setImageResource(R.drawable.clocktype1);
			break;
		case 2:
			clockicon.setImageResource(R.drawable.clocktype2);
			break;
		case 3:
			clockicon.setImageResource(R.drawable.clocktype3);
			break;
		case 4:
			clockicon.setImageResource(R.drawable.clocktype4);
			break;
		case 5:
			clockicon.setImageResource(R.drawable.clocktype5);
			break;
		case 6:
			clockicon.setImageResource(R.drawable.clocktype6);
			break;
		case 7:
			clockicon.setImageResource(R.drawable.clocktype7);
			break;
		case 8:
			clockicon.setImageResource(R.drawable.clocktype8);
			break;
		case 10:
			clockicon.setImageResource(R.drawable.clocktype10);
			break;
		default:
			clockicon.setImageResource(R.drawable.bglb);
			break;
		}
	}

	// 声明创建一个类对象用于获取item界面中的各个view的各种属性
	public static class ViewHolder {
		/**
		 * The holder fields are filled once when a row is inflated and are reached later through
		 * the row's tag.
		 */
		TextView clock_title;
		ImageView clockicon;
		ImageView iv_isuserclock;
		RelativeLayout rl_clock_item_bg;
	}
}
