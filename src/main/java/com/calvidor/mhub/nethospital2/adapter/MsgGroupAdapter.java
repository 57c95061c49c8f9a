/*
 * Feeds a ListView with one row per MsgSummaryGroup, reusing inflated page_msggroup_listitem views
 * through a ViewHolder kept in the view tag. getView binds each row: checkbox state from the edit
 * flag and the sorted checkedList of positions, then an icon chosen by archive type through
 * mapMessagInfo, then the unread count badge, the title with the total count, trimmed time,
 * content styled by the functionItem id and striped backgrounds. The icon is a bundled drawable
 * found by reflection, else a file in the app's Icons folder. A missing file shows the default
 * icon and starts one DownIconThread per file name, tracked in the static hsMapDown. That thread
 * posts PIC_DOWNOVER to mHandler, whose redraw makes the row find the saved file.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.DownFileManager;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionItem;
import com.calvidor.mhub.nethospital2.lib.bean.MessageTitle;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummaryGroup;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MsgGroupAdapter extends BaseAdapter{
	/**
	 * These ids are compared with functionItem.getId() in displayPhysicalResult to choose how a
	 * row's content is shown.
	 */
	private static final int ID_PHYSICAL = 110;
	private static final int ID_REMIND = 120;
	private static final String TAG = LogConsts.TAG_PREFIX + MsgGroupAdapter.class.getSimpleName();
	private static final int PIC_DOWNOVER = 1;
	private Context mContext;
	private List<MsgSummaryGroup> list;
	private HashMap<Integer, MessageTitle> mapMessagInfo=null;
	/**
	 * Static and created only when null, so every instance shares one map; names are only ever
	 * added, so an icon queued once is never requested again in this process.
	 */
	private static HashMap<String, Boolean> hsMapDown = null;
	private FunctionItem functionItem;
	private boolean isEditMode = false;
	/**
	 * Holds list positions, not item ids; addCheckedList and setAllChecked keep it sorted
	 * ascending.
	 */
	private List<Integer> checkedList = null;
	
	/**
	 * results and resultColors are read with the same index, the type from
	 * Tools.getPhysicalResult.
	 */
	private String[] results;
	private int[] resultColors;
	
	public MsgGroupAdapter(Context context, List<MsgSummaryGroup> list, HashMap<Integer, MessageTitle> mapMessagInfo, FunctionItem functionItem){
		this.mContext = context;
		this.list = list;
		this.mapMessagInfo = mapMessagInfo;
		this.functionItem = functionItem;
		if (hsMapDown == null) {
			hsMapDown = new HashMap<String, Boolean>();
		}
		
		checkedList = new ArrayList<Integer>();
		
		results = mContext.getResources().getStringArray(R.array.results);
		resultColors = mContext.getResources().getIntArray(R.array.result_colors);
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
		// Does not redraw, so visible checkboxes keep their old state until the next bind.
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
		// Returns the field itself, so callers see and can change the live selection.
		return checkedList;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// With an empty list null is returned instead of a row view.
		if (list.size() == 0) {
			view = null;
		}else{
			ViewHolder holder;
			// The group is passed on to displayPhysicalResult directly, so no shared field carries
			// it between calls.
			MsgSummaryGroup msg = list.get(position);
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.page_msggroup_listitem, null);
				holder.message_item_touxiang=(ImageView)convertView.findViewById(R.id.message_item_touxiang);
				// 设置消息标题
				holder.message_item_title = (TextView) convertView.findViewById(R.id.message_item_title);
				// 显示消息时间
				holder.message_item_time = (TextView) convertView.findViewById(R.id.message_item_time);
				//消息内容
				holder.message_item_context = (TextView) convertView.findViewById(R.id.message_item_context);
				// 是否已读
				holder.message_item_notread = (TextView) convertView.findViewById(R.id.message_item_notread);
				//内容背景色渲染
				holder.relative_text = (RelativeLayout) convertView.findViewById(R.id.relative_text);
				//结果
				holder.txtResult = (TextView)convertView.findViewById(R.id.message_item_result);
				holder.linear_check = (LinearLayout)convertView.findViewById(R.id.linear_check_group);
				holder.chkSelect = (CheckBox)convertView.findViewById(R.id.chk_select_group);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Runs on every bind because a recycled view still shows the checkbox state of its
			// previous position.
			handleEditList(holder,position);
			
			String Path = "";
			long faceid = msg.getArchiveType();
			// When the map is null or empty the icon is left untouched, so a recycled view keeps
			// its previous image.
			if (mapMessagInfo != null && mapMessagInfo.size() != 0) {
				MessageTitle message1 = mapMessagInfo.get((int)faceid);
				if(message1==null){
					message1=new MessageTitle();
					message1.setIconame("default_icon.png");
				}

				int picID = 0;
				try {
					// Zero means no bundled drawable has this name, so the icon is looked for
					// under the files path in the Icons folder, the folder name DownIconThread
					// hands to DownFileManager.
					picID = getResourceID(message1.getIconame());
					if (picID != 0){
						holder.message_item_touxiang.setImageResource(picID);
					} else {

						Path= NethospitalUtil.getFilesPath(mContext)+ File.separator
								+"Icons"+ File.separator
								+message1.getIconame();
						File file = new File(Path);
						if (!file.exists())
						{
							// Shows the default icon while the file is absent; the put before
							// start means later binds of the same name while scrolling start no
							// second thread.
							holder.message_item_touxiang.setImageResource(getResourceID("default_icon.png"));
							if(!hsMapDown.containsKey(message1.getIconame())){
								hsMapDown.put(message1.getIconame(), true);
								//从服务器下载图片
								DownIconThread mDownThread=new DownIconThread(message1.getIconame(),mContext);
								mDownThread.start();
							}
						}else{

							// The file is decoded again on every bind of this row; any read error
							// lands in the catch below and the view keeps its old icon.
							FileInputStream fis = new FileInputStream(file);
							Bitmap bmp = BitmapFactory.decodeStream(fis);
							fis.close();
							holder.message_item_touxiang.setImageBitmap(bmp);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// 消息时间
			String time = Util.formatDate(msg.getArchiveTime());
			int Count = msg.getAllCount();
			int Unread = msg.getUnreadCount();
			// A group with 3 unread of 10 shows the badge "3" and the title "Title(10)"; zero
			// unread hides the badge but keeps its space.
			if (Unread > 0) {// 需要与服务器中未读的描述对应
				holder.message_item_notread.setVisibility(View.VISIBLE);
				holder.message_item_notread.setText(Unread+"");
			} else {
				holder.message_item_notread.setVisibility(View.INVISIBLE);
			}
			holder.message_item_title.setText(msg.getTitle()+"("+Count+")");

			// Drops the first five and last three characters; for yyyy-MM-dd HH:mm:ss this leaves
			// MM-dd HH:mm, and a string shorter than 8 characters throws.
			holder.message_item_time.setText(time.substring(5,time.length()-3));
			
			displayPhysicalResult(holder, msg);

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
	private void displayPhysicalResult(ViewHolder holder, MsgSummaryGroup msg){
		String content = msg.getDescription();
		if(functionItem.getId() == ID_PHYSICAL){
			int type = Tools.getPhysicalResult(mContext, content);
			if(type == -1){
				holder.txtResult.setVisibility(View.GONE);
			}else{
				holder.txtResult.setVisibility(View.VISIBLE);
				holder.txtResult.setText(Tools.mosaicPhysicalResult(mContext, results[type]));
				GradientDrawable gradientDrawable = (GradientDrawable)holder.txtResult.getBackground(); //背景drawable
				gradientDrawable.setColor(resultColors[type]);
			}
			holder.message_item_context.setText(content);
		}else if(functionItem.getId() == ID_REMIND){
			holder.txtResult.setVisibility(View.GONE);
			SpannableString spannableString = Tools.markTextInContent(mContext,content);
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
		// Even positions get selector_list_item and odd ones selector_list_item_1.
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
		TextView message_item_time;
		TextView message_item_context;
		RelativeLayout relative_text;
		TextView message_item_notread;
		TextView txtResult;
		LinearLayout linear_check;
		CheckBox chkSelect;
	}
	/**
	 * Reads the R.drawable static int named by the text before the first '.', so
	 * "default_icon.png" looks up default_icon; it returns 0 when no such field exists.
	 */
	public int getResourceID(String name) {
		String tempname= name.substring(0,name.indexOf("."));
		Field field;
		try {
			field = R.drawable.class.getDeclaredField(tempname);
			int i = 0;
			try {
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
	public void notifyDataSetChanged(List<MsgSummaryGroup> list) {
		this.list=list;
		this.notifyDataSetChanged();
	}
	public void notifyDataSetChanged(HashMap<Integer, MessageTitle> mapMessagInfo) {
		this.mapMessagInfo=mapMessagInfo;
		this.notifyDataSetChanged();
	}
	/**
	 * Started from getView for a missing icon: it builds the URL from the mobile site address,
	 * downloads into "Icons" and posts the file name to mHandler.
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
			// isAlive is true inside run, so the looper is quit before Looper.loop, which then
			// returns at once and the thread ends.
			if(this.isAlive()){
				this.interrupt();
				Looper.myLooper().quit();
			}
			Looper.loop();			
		}	
	}
	/**
	 * Bound to the thread that constructs the adapter, so the redraw after a download runs there,
	 * not on the download thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PIC_DOWNOVER:
				String picName=(String)msg.obj;
				if(hsMapDown.get(picName)!=null){
				}
				// Rebinding makes getView find the downloaded file and decode it; hsMapDown still
				// holds the name, so no new download starts.
				MsgGroupAdapter.this.notifyDataSetChanged();
				break;

			}
		}
	};
}
