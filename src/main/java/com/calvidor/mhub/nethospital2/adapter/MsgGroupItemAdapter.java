/*
 * Turns a list of MsgSummary records into message rows showing an icon, a shortened time, the
 * description, an unread marker, a result badge for the physical-exam function, alternating
 * backgrounds and an optional selection checkbox. getView picks the icon in three steps: first a
 * drawable resource found by name through reflection, then a file in the app's Icons folder, and
 * otherwise the default icon while a DownIconThread fetches the file. That thread posts
 * PIC_DOWNOVER to mHandler, which refreshes the list so that getView finds the new file. Selected
 * rows are kept as sorted positions in checkedList, which the edit-mode methods change and every
 * getView reads.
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
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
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

public class MsgGroupItemAdapter extends BaseAdapter
{
    private static final String TAG = LogConsts.TAG_PREFIX+MsgGroupItemAdapter.class.getSimpleName();
   
    /**
     * Rows are shown in list order, and getView indexes this list directly by position. The
     * notifyDataSetChanged(List) overload swaps this reference.
     */
    private List<MsgSummary> list;
    /**
     * Icon info is keyed by a message's archive type cast to int. While this map is null or empty,
     * getView leaves the icon view as it was.
     */
    private HashMap<Integer, MessageTitle> mapMessagInfo = null;
    private Context mContext;
    /**
     * Only its id is read, to choose how displayPhysicalResult shows the description and the
     * badge.
     */
    private FunctionItem functionItem;
    
    /**
     * Icon names whose download has been started, so that a name is fetched only once while this
     * map lives. It is static, so all adapters share it, and each constructor replaces it with an
     * empty map.
     */
    private static HashMap<String, Boolean> hsMapDown = null;
    private boolean isEditMode = false;
    /**
     * Selected row positions, kept sorted and without duplicates by the methods below. They are
     * list indexes, so they refer to whatever list is current.
     */
    private List<Integer> checkedList = null;
    
    /**
     * Parallel arrays loaded from resources: one index from Tools.getPhysicalResult picks both the
     * label in results and its color here. The two arrays therefore need matching order and
     * length.
     */
    private int[] resultColors;
    private String[] results;
	/**
	 * Message code the download thread sends to mHandler when a download attempt returns.
	 */
	private static final int PIC_DOWNOVER = 1;
    
    private static final int ID_PHYSICAL = 110;  //体检结果
    private static final int ID_REMIND = 120;    //温馨提醒
    
    /**
     * Created with no Looper argument, so it delivers messages on the thread that constructs the
     * adapter, and that thread must have a Looper. notifyDataSetChanged then runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	String fileName = null;
            switch(msg.what)
            {
            case PIC_DOWNOVER:
            	fileName = (String) msg.obj;
	            //根据下载结果
	            if (hsMapDown.get(fileName) == null)
	            {//未下载完成，继续显示临时图片
	            	
	            }
	            else
	            {
	            	
	            }
	            // Both outcomes refresh the list, and the next getView checks the Icons folder
	            // again and shows the file if it now exists.
	            MsgGroupItemAdapter.this.notifyDataSetChanged();
            	break;
            }
        }
    };
    
    /**
     * Loads the result labels and colors from resources and starts with no rows selected. It also
     * resets the download marks shared by every adapter.
     */
    public MsgGroupItemAdapter(Context context, List<MsgSummary> list, HashMap<Integer, MessageTitle> mapMessagInfo, FunctionItem item)
    {
        this.mContext = context;
        this.list = list;
        this.mapMessagInfo = mapMessagInfo;
        hsMapDown = new HashMap<String, Boolean>();
        this.checkedList = new ArrayList<Integer>();
        this.functionItem = item;
        results = context.getResources().getStringArray(R.array.results);
        resultColors = context.getResources().getIntArray(R.array.result_colors);
    }

    @Override
    public int getCount()
    {
        return this.list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * Shows or hides the checkboxes on all rows by redrawing them, and the selection itself is
     * kept.
     */
    public void setEditMode(boolean isEdit)
    {
    	this.isEditMode = isEdit;
    	this.notifyDataSetChanged();
    }
    
    /**
     * Toggles one position: it removes the position if present and adds it otherwise, then
     * re-sorts and redraws. For example, with [1, 3], passing 3 gives [1] and passing 2 gives [1,
     * 2].
     */
    public void addCheckedList(int position)
    {
    	if(checkedList.size() == 0)
    	{
    		checkedList.add(position);
    	} 
    	else if(checkedList.contains(position))
    	{
    		for (int i = 0; i < checkedList.size(); i++)
			{
    			// get(i) unboxes the Integer, so this compares by value, and since the list holds
    			// no duplicates only one index is removed.
    			if(checkedList.get(i) == position)
    			{
    				checkedList.remove(i);
    			}
			}
    	}
    	else
    	{
    		checkedList.add(position);
    	}
    	Collections.sort(checkedList);
    	this.notifyDataSetChanged();
    }
    
    /**
     * Empties the selection without redrawing, so checkboxes keep their look until the next
     * notifyDataSetChanged.
     */
    public void clearCheckedList()
    {
    	checkedList.clear();
    }
    
    /**
     * Adds every missing index from 0 to the list size minus one. Positions that are already
     * selected stay as they are, so no duplicates appear.
     */
    public void setAllChecked()
    {
    	//不包含的,加进表
    	for (int i = 0; i < list.size(); i++)
    	{
    		if(!checkedList.contains(i))
				checkedList.add(i);
		}
    	Collections.sort(checkedList);
    	this.notifyDataSetChanged();
    }
    
    /**
     * This is not an inversion: with nothing selected it selects every row, and with any
     * selection, even a partial one, it clears all. For three rows and [1], the result is empty.
     */
    public void setReChecked()
    {
    	if(checkedList.size() == 0)
    	{
    		for (int i = 0; i < list.size(); i++)
        	{
        		checkedList.add(i);
    		}
    	} 
    	else
    	{
    		checkedList.clear();
    	}
    	this.notifyDataSetChanged();
    }
    
    /**
     * Hands out the live list, not a copy, so a caller's changes alter what getView checks.
     */
    public List<Integer> getCheckedList()
    {
    	return checkedList;
    }

    /**
     * Reuses convertView and its ViewHolder tag when one is given, so every field shown must be
     * set again here or it keeps another row's value.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder mView;
        if (list.size() == 0)
        {
            return null;
        }
        final MsgSummary msgSummary = this.list.get(position);

        if (convertView == null)
        {
            mView = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.page_message_group_listitem, null);
            mView.message_item_touxiang = (ImageView) convertView.findViewById(R.id.message_item_touxiang);
            mView.message_item_time = (TextView) convertView.findViewById(R.id.message_item_time);
            mView.message_item_context = (TextView) convertView.findViewById(R.id.message_item_context);
            mView.message_item_notread_imgview = (ImageView) convertView.findViewById(R.id.message_item_notreadimg);
            mView.relative_text = (RelativeLayout)convertView. findViewById(R.id.relative_text);
            mView.txtResult = (TextView) convertView.findViewById(R.id.message_item_result);
            mView.linear_check = (LinearLayout) convertView.findViewById(R.id.linear_check_group_item);
            mView.chkSelect = (CheckBox) convertView.findViewById(R.id.chk_select_group_item);
            convertView.setTag(mView);
        }
        else
        {
            mView = (ViewHolder) convertView.getTag();           
        } 
        
        // Runs on every bind, recycled or not, so the checkbox state follows checkedList rather
        // than the previous row.
        handleEditList(mView, position);
        
        long faceid = msgSummary.getArchiveType();        
        if (mapMessagInfo != null && mapMessagInfo.size() != 0)
        {
	        MessageTitle  messageTitle = mapMessagInfo.get((int)faceid);
	        // A type with no entry falls back to the default icon name, which then goes through
	        // the same lookup.
	        if(messageTitle == null)
	        {
	        	messageTitle = new MessageTitle();
	        	messageTitle.setIconame("default_icon.png");
	        }
	        try
	        {
	        	// A packaged drawable takes priority, and 0 means no drawable field has that base
	        	// name.
	        	int picID = getResourceID(messageTitle.getIconame());
	        	if(picID != 0)
	        	{
	        		mView.message_item_touxiang.setImageResource(picID);
	        	}
	        	else
	        	{
	        		//资源图片不存在,本地下载图片
	        		String iconePicPath = NethospitalUtil.getFilesPath(mContext) + File.separator + "Icons"+
                          File.separator+messageTitle.getIconame();
	        		// The path is the app files path, then Icons, then the full icon name with its
	        		// extension.
	        		File checkPic = new File(iconePicPath);
	        		
	        		// While the file is missing the default drawable is shown, and a download
	        		// starts only if no earlier getView has marked this name.
	        		if(!checkPic.exists())
	        		{
	        			mView.message_item_touxiang.setImageResource(getResourceID("default_icon.png"));
	        			//本地也不存在,下载
	        			if(!hsMapDown.containsKey(messageTitle.getIconame()))
	        			{
		        			// Marking the name before start keeps rows bound while the download
		        			// runs from starting a second thread for the same icon.
		        			hsMapDown.put(messageTitle.getIconame(), true);
		        			DownIconThread downThread = new DownIconThread(messageTitle.getIconame(),mContext);
		        			downThread.start();
	        			}
	        		}
	        		else
	        		{
	        			//本地存在,直接显示
	        			FileInputStream input = new FileInputStream(checkPic);
                        //将文件转化为bitmap图片  
	        			Bitmap bitmap = BitmapFactory.decodeStream(input);
	        			input.close();
                    	mView.message_item_touxiang.setImageBitmap(bitmap);	
	        		}
	        	}
	        	

	        }
	        catch (Exception e)
	        {
	            // Any failure here, such as a name without a dot in getResourceID or an unreadable
	            // file, is printed, and the row keeps whatever icon it already had.
	            e.printStackTrace();
	        }	        
        }
        String time = Util.formatDate(msgSummary.getArchiveTime());
        // An isRead of 0 marks an unread message, and any other value hides the marker. INVISIBLE
        // keeps the marker's space so the rows stay aligned.
        if(msgSummary.getIsRead() == 0)
        {
            mView.message_item_notread_imgview.setVisibility(View.VISIBLE);
        }
        else
        {
            mView.message_item_notread_imgview.setVisibility(View.INVISIBLE);
        }
        
        // Drops the first five and the last three characters, so if formatDate gives yyyy-MM-dd
        // HH:mm:ss this leaves MM-dd HH:mm. A string shorter than eight characters makes substring
        // throw.
        mView.message_item_time.setText(time.substring(5, time.length()-3));
        
        this.displayPhysicalResult(mView, msgSummary);
        // Backgrounds alternate by the parity of the position.
        this.setColorBackground(mView,position);
        
        return convertView;
    }
    
    /**
     * Sets both visibility and checked state on every call because the checkbox may come from a
     * recycled row. An empty list and a missing position both leave it unchecked.
     */
    private void handleEditList(ViewHolder holder, int position) 
    {        
        if(isEditMode)
	    {
	    	holder.chkSelect.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	holder.chkSelect.setVisibility(View.GONE);
	    }
	    //设置check
	    if (checkedList.size() == 0)
	    {
			holder.chkSelect.setChecked(false);
		} 
	    else if (checkedList.contains(position))
	    {
			holder.chkSelect.setChecked(true);
		}
	    else
	    {
			holder.chkSelect.setChecked(false);
		}
    }
    
    //显示体检结果
	private void displayPhysicalResult(ViewHolder holder, MsgSummary msgSummary)
	{
		String content = msgSummary.getDescription();

		// 体检结果
		if (functionItem.getId() == ID_PHYSICAL)
		{
			int index = Tools.getPhysicalResult(mContext, content);
			// An index of -1 hides the badge. Any other value indexes both results and
			// resultColors, so it must be below both lengths.
			if (index == -1)
			{
				holder.txtResult.setVisibility(View.GONE);
			}
			else
			{
				holder.txtResult.setVisibility(View.VISIBLE);
				holder.txtResult.setText(Tools.mosaicPhysicalResult(mContext,results[index]));
				// The badge background must be a GradientDrawable or this cast throws, and nothing
				// here catches that. Its fill is recolored for each result.
				GradientDrawable drawable = (GradientDrawable) holder.txtResult.getBackground();
				drawable.setColor(resultColors[index]);
			}

			holder.message_item_context.setText(content);
		}
		else if (functionItem.getId() == ID_REMIND)
		{
			holder.txtResult.setVisibility(View.GONE);
			// Reminder rows never show a badge, and their description is displayed with the marks
			// that Tools.markTextInContent adds.
			SpannableString markedContent = Tools.markTextInContent(mContext, content);
			holder.message_item_context.setText(markedContent);
		}
		else
		{
			holder.txtResult.setVisibility(View.GONE);
			holder.message_item_context.setText(content);
		}

	}
    
    /**
     * Even positions get selector_list_item and odd ones get selector_list_item_1, so rows 0 and 2
     * match and row 1 differs. The checkbox strip gets the same drawable so the row reads as one
     * block.
     */
    private void setColorBackground(ViewHolder holder,int i)
    {
    	if(i%2 == 0)
        {
        	
    		holder.relative_text.setBackgroundResource(R.drawable.selector_list_item);
    		holder.linear_check.setBackgroundResource(R.drawable.selector_list_item);
        }
        else
        {
        	
		    holder.relative_text.setBackgroundResource(R.drawable.selector_list_item_1);
		    holder.linear_check.setBackgroundResource(R.drawable.selector_list_item_1);
        }     
    	
    }
    
    /** 
     * 根据图片名得到资源Id. 
     * */
    public int getResourceID(String name){ 
        int id = 0; 
        Class<com.calvidor.mhub.nethospital2.R.drawable> drawable = R.drawable.class;  
        // Keeps the text before the first dot, so default_icon.png becomes default_icon, the field
        // name looked up in R.drawable. A name with no dot makes indexOf return -1 and substring
        // throw.
        String tempname = name.substring(0, name.indexOf("."));
        try {
        	// An unknown name ends in NoSuchFieldException, which is swallowed, and the method
        	// returns 0.
        	Field field = drawable.getDeclaredField(tempname);
            try {
            	// The field is static, so the object passed to getInt is ignored.
            	id = field.getInt(drawable); 
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } 
        } catch (NoSuchFieldException e) {
        } 
        return  id; 
    }

    public static class ViewHolder
    {
        ImageView message_item_touxiang = null;// 消息头像
        TextView message_item_time = null;// 消息日期
        TextView message_item_context = null;// 消息文本内容 
        ImageView message_item_notread_imgview = null;//未读标识
        RelativeLayout relative_text = null;
        /**
         * Result badge, shown only for the physical-exam function.
         */
        TextView txtResult;
        /**
         * Container for the checkbox, which gets the same background as the row text.
         */
        LinearLayout linear_check;
        CheckBox chkSelect;
    }
    
    /* *****************下载图标线程 ******************* */
    public class DownIconThread extends Thread
    {       
           public String thread_picname;                                               
           public Context thread_context;                                                 
        
           public DownIconThread(String strpicname,Context icontext)
           {                                                    
        	     thread_picname = strpicname;                
               thread_context = icontext;                                                          
           }                                                                      
           @Override
           public void run()
           { 
        	     Looper.prepare();
        	     // The URL joins the hospital's mobile site address, /Downloads/Icons/ and the
        	     // icon name with its extension.
        	     String sUrl = ToolHelp.getInstance(thread_context).getHospitalInfo()
 								.getMobileSiteUrl() + "/Downloads/Icons/"
 						+ thread_picname;
        	     Logcat.i(TAG, sUrl);
                DownFileManager downmanager = new DownFileManager(thread_context,thread_picname,"Icons",
                		sUrl,null,0);
                downmanager.downFile();
                // The result of downFile is not checked, so this message follows every attempt
                // that returns. mHandler then redraws the list on its own thread.
                Message msg = Message.obtain(); 
                msg.what = PIC_DOWNOVER;
                msg.obj = thread_picname;
                mHandler.sendMessage(msg);  
                if (this.isAlive()) 
                {
                    this.interrupt();
                }
                Looper.myLooper().quit();
                Looper.loop();
        
            }                                    
    }
    
    
    /**
	 * 查询完毕通知适配器改变数据源
	 */
	public void notifyDataSetChanged(List<MsgSummary> list)
	{
	    // Replaces the rows but leaves checkedList as it is, so selected positions now point into
	    // the new list.
	    this.list = list;
	    this.notifyDataSetChanged();
	} 
	
	 /**
	 * 下载完毕重新加载数据
	 */
	public void notifyDataSetChanged(HashMap<Integer, MessageTitle> iconTitle)
	{
	    // Swaps in a new icon map and redraws, so rows can pick up icon names that arrive after
	    // construction.
	    this.mapMessagInfo = iconTitle;
	    this.notifyDataSetChanged();
	}
}
