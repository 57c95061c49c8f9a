/*
 * Feeds a ListView with one row per MsgSummary, inflating page_message_listitem once per recycled
 * view and keeping its child views in a ViewHolder stored as the view's tag. getView binds each
 * row in a fixed order: checkbox state from the edit flag and the sorted checkedList of positions,
 * then an icon chosen by the item's archive type through mapMessagInfo, then read marker, title,
 * trimmed time, content styled by the functionItem id and alternating backgrounds. The icon is a
 * bundled drawable found by reflection, or otherwise a remote image shown through ImageLoader with
 * the shared options. The selection methods change checkedList and, except clearCheckedList, call
 * notifyDataSetChanged so visible rows redraw.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.DownFileManager;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionItem;
import com.calvidor.mhub.nethospital2.lib.bean.MessageTitle;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.util.Tools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MessageAdapter extends BaseAdapter{
	/**
	 * These ids are compared with functionItem.getId() in displayPhysicalResult to choose how a
	 * row's content is shown.
	 */
	private static final int ID_PHYSICAL = 110;
	private static final int ID_REMIND = 120;
	/**
	 * Message code that DownIconThread sends to mHandler after its download call returns.
	 */
	private static final int PIC_DOWNOVER = 1;

	private static final String TAG = LogConsts.TAG_PREFIX + MessageAdapter.class.getSimpleName();
	private List<MsgSummary> list;
	private Context context;
	/**
	 * Row currently being bound; getView sets it before calling displayPhysicalResult, which reads
	 * it instead of taking a parameter, so that order must hold.
	 */
	MsgSummary  messageinfo=null;
	private HashMap<Integer, MessageTitle> mapMessagInfo=null;
	/**
	 * Static, so one map is shared by every instance, and each constructor replaces it with a new
	 * empty map.
	 */
	private static HashMap<String, Boolean> hsMapDown = null;
	private FunctionItem functionItem;
	private boolean isEditMode = false;
	/**
	 * Holds list positions, not item ids, so after the list is swapped the same numbers point at
	 * whatever items now sit there.
	 */
	private List<Integer> checkedList = null;
	
	/**
	 * results and resultColors are read with the same index, the type from
	 * Tools.getPhysicalResult; type 2 gives results[2] with resultColors[2].
	 */
	private String[] results;
	private int[] resultColors;
	
	public MessageAdapter(Context mContext, List<MsgSummary> list,
			HashMap<Integer, MessageTitle> mapMessagInfo,FunctionItem functionItem) {
		this.context = mContext;
		this.list = list;
		this.mapMessagInfo=mapMessagInfo;
		hsMapDown=new HashMap<String , Boolean>();
		checkedList = new ArrayList<Integer>();
		this.functionItem = functionItem;
		
		results = mContext.getResources().getStringArray(R.array.results);
		resultColors = mContext.getResources().getIntArray(R.array.result_colors);
		
		// options is static and rebuilt by every constructor; one placeholder drawable covers
		// loading, an empty uri and failure, and RGB_565 stores 2 bytes per pixel.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.friends_sends_pictures_no) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.friends_sends_pictures_no) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.friends_sends_pictures_no) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		.imageScaleType(ImageScaleType.NONE) 
		.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
		.resetViewBeforeLoading(true) 
		.build();	
	}
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setEditMode(boolean isEdit){
		isEditMode = isEdit;
		notifyDataSetChanged();
	}
	
	//管理checkID列表
	public void addCheckedList(int position){
		if(checkedList.size()==0){
			checkedList.add(position);
		}else{
			if(checkedList.contains(position)){
				for(int i=0;i<checkedList.size();i++){
					if(checkedList.get(i)==position){
						checkedList.remove(i);
					}
				}
			}else{
				checkedList.add(position);
			}
		}
		Collections.sort(checkedList);
		notifyDataSetChanged();//更新
	}
	
	//清除ID列表
	public void clearCheckedList(){
		// Unlike the other selection methods this does not redraw, so visible checkboxes keep
		// their old state until the next bind.
		checkedList.clear();
	}
	
	//添加所有的list中的checkid
	public void setAllChecked(){
		for(int i=0;i<list.size();i++){
			if(!checkedList.contains(i)){
				checkedList.add(i);
			}
		}
		Collections.sort(checkedList);
		notifyDataSetChanged();//更新
	}
	
	//反向选择
	public void setReChecked(){
		// Selection is not inverted per item: an empty selection becomes every position, any
		// non-empty one is cleared; with 5 rows and {2} the result is empty.
		if(checkedList.size()==0){
			for(int i=0;i<list.size();i++){
				checkedList.add(i);
			}
		}else{
			checkedList.clear();
		}
		notifyDataSetChanged();//更新
	}
	
	//使用者获取被选中的列表
	public List<Integer> getCheckedList(){
		// Returns the field itself, so changes the caller makes to it change what getView draws.
		return checkedList;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// With an empty list no row view is built and null is returned.
		if (list.size() == 0) {
			view = null;
		}else{
			messageinfo = list.get(position);
			ViewHolder holder;
			// A view is inflated only when there is none to recycle; it is inflated without a
			// parent, hence the lint suppression.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.page_message_listitem, null);
				holder.message_item_touxiang=(ImageView)convertView.findViewById(R.id.message_item_touxiang);
				// 设置消息标题
				holder.message_item_title = (TextView) convertView
						.findViewById(R.id.message_item_title);
				// 显示消息时间
				holder.message_item_time = (TextView) convertView
						.findViewById(R.id.message_item_time);
				holder.message_item_context = (TextView) convertView
						.findViewById(R.id.message_item_context);
				// 是否已读
				holder.message_item_notread_imgview = (ImageView) convertView
						.findViewById(R.id.message_item_notreadimg);
				holder.relative_text = (RelativeLayout) convertView.findViewById(R.id.relative_text);
				holder.txtResult = (TextView)convertView.findViewById(R.id.message_item_result);
				holder.linear_check = (LinearLayout)convertView.findViewById(R.id.linear_check_group);
				holder.chkSelect = (CheckBox)convertView.findViewById(R.id.chk_select_group);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Runs on every bind because a recycled view still shows the checkbox state of the
			// position it last held.
			handleEditList(holder,position);
			String Path = "";
			long faceid = messageinfo.getArchiveType();
			// When the map is null or empty the icon is left untouched, so a recycled view keeps
			// its previous image.
			if (mapMessagInfo != null && mapMessagInfo.size() != 0) {
				MessageTitle message1 = mapMessagInfo.get((int) faceid);
				// An archive type with no entry falls back to default_icon.png.
				if (message1 == null) {
					message1 = new MessageTitle();
					message1.setIconame("default_icon.png");
				}

				int picID = 0;
				try {
					// getResourceID returns 0 when no bundled drawable has that name; then the
					// icon URL is the mobile site address plus /Downloads/Icons/ plus the file
					// name.
					picID = getResourceID(message1.getIconame());
					if (picID != 0) {
						holder.message_item_touxiang.setImageResource(picID);
					} else {
						Path= ToolHelp.getInstance(context).getHospitalInfo().getMobileSiteUrl()+"/Downloads/Icons/"+message1.getIconame();
						ImageLoader.getInstance().displayImage(Path, holder.message_item_touxiang, options );
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String time = Util.formatDate(messageinfo.getArchiveTime());
			// Only the value 0 shows the unread marker; INVISIBLE hides it but keeps its space so
			// the layout does not shift.
			if (messageinfo.getIsRead() == 0) {// 需要与服务器中未读的描述对应
				holder.message_item_notread_imgview
						.setVisibility(View.VISIBLE);
			} else {
				holder.message_item_notread_imgview
						.setVisibility(View.INVISIBLE);
			}
			holder.message_item_title.setText(messageinfo.getTitle());

			// Drops the first five and last three characters; for a string shaped like yyyy-MM-dd
			// HH:mm:ss this leaves MM-dd HH:mm, and a string shorter than 8 characters throws.
			holder.message_item_time.setText(time.substring(5,time.length()-3));

			displayPhysicalResult(holder);

			// Even positions get selector_list_item and odd ones selector_list_item_1, giving
			// striped rows.
			setColorBackground(holder, position);
			view = convertView;
		}
		return view;
	}
	
	private void handleEditList(ViewHolder holder,int position){
		if(isEditMode == true){
			holder.chkSelect.setVisibility(View.VISIBLE);
		}else{
			holder.chkSelect.setVisibility(View.GONE);
		}
		
		if(checkedList.size()==0){
			holder.chkSelect.setChecked(false);
		}else{
			if(checkedList.contains(position)){
				holder.chkSelect.setChecked(true);
			}else{
				holder.chkSelect.setChecked(false);
			}
		}
	}
	
	/**
	 * 根据消息类型显示检测结果
	 * @param holder
	 */
	private void displayPhysicalResult(ViewHolder holder){
		// For the physical id, getPhysicalResult returns -1 to hide the badge or an index into
		// results and resultColors; the remind id shows marked-up text; any other id shows plain
		// text.
		String content = messageinfo.getDescription();
		if(functionItem.getId() == ID_PHYSICAL){
			int type = Tools.getPhysicalResult(context, content);
			if(type == -1){
				holder.txtResult.setVisibility(View.GONE);
			}else{
				holder.txtResult.setVisibility(View.VISIBLE);
				holder.txtResult.setText(Tools.mosaicPhysicalResult(context, results[type]));

				// The badge background must be a GradientDrawable or this cast throws
				// ClassCastException.
				GradientDrawable gradientDrawable = (GradientDrawable)holder.txtResult.getBackground();
				gradientDrawable.setColor(resultColors[type]);
			}
			holder.message_item_context.setText(content);
		}else if(functionItem.getId() == ID_REMIND){
			holder.txtResult.setVisibility(View.GONE);
			SpannableString spannableString = Tools.markTextInContent(context,content);
			holder.message_item_context.setText(spannableString);
		}else{
			holder.txtResult.setVisibility(View.GONE);
			holder.message_item_context.setText(content);
		}
	}
	
	/**
	 * 根据行号设置不同颜色的背景
	 * @param holder
	 * @param position
	 */
	private void setColorBackground(ViewHolder holder, int position){
		if(position%2==0){
			holder.relative_text.setBackgroundResource(R.drawable.selector_list_item);	
			holder.linear_check.setBackgroundResource(R.drawable.selector_list_item);	
		}else{
			holder.relative_text.setBackgroundResource(R.drawable.selector_list_item_1);
			holder.linear_check.setBackgroundResource(R.drawable.selector_list_item_1);
		}
	}
	
	public static class ViewHolder {

		
		ImageView message_item_touxiang;
		TextView message_item_title;
		// 消息时间
		TextView message_item_time;
		TextView message_item_context;
		RelativeLayout relative_text;
		ImageView message_item_notread_imgview;
		TextView txtResult;
		LinearLayout linear_check;
		CheckBox chkSelect;
	}
	/**
	 * Takes the text before the first '.' and reads the matching static int in R.drawable by
	 * reflection: "default_icon.png" looks up default_icon. It returns 0 when no field exists, and
	 * a name without '.' makes substring throw.
	 */
	public int getResourceID(String name) {
		String tempname= name.substring(0,name.indexOf("."));
		Field field;
		try {
			field = R.drawable.class.getDeclaredField(tempname);
			int i = 0;
			try {
				// The field is static, so the object passed to getInt is ignored.
				i = field.getInt(R.drawable.class);
			} catch (IllegalArgumentException e) {
				// 取不到资源时返回0
			} catch (IllegalAccessException e) {
			}
			return i;
		} catch (NoSuchFieldException e) {
		}
		return 0;
	}
	//通知UI更新
	public void notifyDataSetChanged(List<MsgSummary> list) {
		this.list=list;
		this.notifyDataSetChanged();
	}
	public void notifyDataSetChanged(HashMap<Integer, MessageTitle> mapMessagInfo) {
		this.mapMessagInfo=mapMessagInfo;
		this.notifyDataSetChanged();
	}
	/**
	 * Builds the icon URL, runs DownFileManager with the "Icons" folder name and then posts
	 * PIC_DOWNOVER carrying the file name to mHandler.
	 */
	public class DownIconThread extends Thread {
		
		public String thread_picname;
		public Context thread_context;
		public DownIconThread(String picName,Context context){			
			thread_picname=picName;
			thread_context=context;
		}
		@Override
		public void run() {
			Looper.prepare();
			String url= ToolHelp.getInstance(thread_context).getHospitalInfo().getMobileSiteUrl()+"/Downloads/Icons/"+thread_picname;
			Logcat.i(TAG, url);
			DownFileManager downmanager=new DownFileManager(thread_context, thread_picname, "Icons", url, null, 0);
			downmanager.downFile();
			Message msg = Message.obtain();
			msg.what = PIC_DOWNOVER;
			msg.obj=thread_picname;
			 mHandler.sendMessage(msg);
			// isAlive is true while run executes, so the looper is quit before Looper.loop is
			// reached, and loop returns at once, ending the thread.
			if(this.isAlive()){
				this.interrupt();
				Looper.myLooper().quit();
			}
			Looper.loop();			
		}	
	}
	public static DisplayImageOptions options;
	/**
	 * Created with no Looper argument, so it handles messages on the thread that constructs the
	 * adapter, and the redraw below runs there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PIC_DOWNOVER:
				String picName=(String)msg.obj;
				if(hsMapDown.get(picName)!=null){
				}
				// Redraws the list so rows bind again after a download finishes.
				MessageAdapter.this.notifyDataSetChanged();
				break;

			}
		}
	};
}
