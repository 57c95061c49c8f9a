/*
 * Shows the accounts bound for a hospital as list rows, each with full name and account, a check
 * mark on the row whose index equals the stored position, and a delete icon. Tapping delete opens
 * a confirm dialog. On the positive button the record is removed through UserLoadRecordManager,
 * the list is reloaded from that manager, and notifyDataSetChanged redraws the rows. The field
 * userInfo is shared: getView overwrites it with each row it binds, and updateList reads its
 * hospital id.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;

import java.util.List;

public class BindUserlistAdapter extends BaseAdapter{
    private Context mContext;
    /**
     * Row source for the adapter; after a delete, updateList replaces it with the list the manager
     * returns.
     */
    private List<UserLoadInfo> listUserLoadInfo=null;//定义一个UserLoadInfo的链表
    private UserLoadInfo userInfo=null;//用于单个用户，利于在方法间传递参数
    /**
     * Index of the row that shows iv_choose; the default -1 matches no row, so no check mark
     * appears until setPosition is called.
     */
    private int position=-1;//用position保持其点击的位置
    private UserLoadRecordManager userLoadRecordManager;
    /**
     * 自定义适配器构造函数,初始化需要的对象和变量;
     * @param context 上下文环境
     * @param listUserInfo 放有用户详细信息的链表
     */
    public BindUserlistAdapter(Context context,List<UserLoadInfo> listUserInfo){
        this.mContext=context;
        this.listUserLoadInfo=listUserInfo;
        userLoadRecordManager=new UserLoadRecordManager(context);
    }
    
    public int getPosition() {
        return position;
    }

    /**
     * Only stores the index; rows read it on their next getView, so the caller must refresh the
     * list to move the check mark.
     */
    public void setPosition(int position) {
        this.position = position;
    }
    
    
    @Override
    public int getCount() {
        return listUserLoadInfo.size();
    }
    @Override
    public Object getItem(int position) {
        return listUserLoadInfo.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are the row indexes, so they shift when a delete reloads the list.
        return position;
    }
    // 声明创建一个类对象用于获取item界面中的各个view的各种属性
    public static class ViewHolder {
    	TextView item_Account;
    	ImageView imgDelete;
    	ImageView iv_choose;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View view = null;
    	// An empty list leaves view null and returns null; with getCount at zero the list has no
    	// row to ask for.
    	if (listUserLoadInfo.size() == 0) {

    		} else {
    		userInfo=listUserLoadInfo.get(position);//得到该序号的userinfo实例
    		//如果没有现成的ViewHolder可以复用，则需要创建一个新的ViewHolder
			if (convertView == null) {
				ViewHolder viewCache = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.bingd_account_item, null);// 将item界面加载成一个对象
				viewCache.item_Account = (TextView) convertView
						.findViewById(R.id.tv_binditemaccount);
                viewCache.iv_choose=(ImageView)convertView.findViewById(R.id.iv_choose);
                viewCache.imgDelete=(ImageView)convertView.findViewById(R.id.img_delete);
				// 将对象中各个View的信息保存到convertView中，以后就不用重新绘制
				convertView.setTag(viewCache);
			}
			// 在创建了convertView或者不为空时，可以直接拿出convertView中的对象
			ViewHolder mView = (ViewHolder) convertView.getTag();
			// 对该convertView里的各个属性赋值
			mView.item_Account.setText("("+userInfo.getFullName()+")  "+userInfo.getAccount());
			// Both branches set visibility because a recycled row may still show the mark from the
			// index it held before.
			if(position==getPosition()){
				mView.iv_choose.setVisibility(View.VISIBLE);
			}else{
				mView.iv_choose.setVisibility(View.GONE);
			}
			// A new listener is set on every bind so that a recycled delete icon acts on this
			// row's current position, not the position it was first built for.
			mView.imgDelete.setOnClickListener(new View.OnClickListener(){
				//点击删除按钮，跳出dialogbox
				@Override
				public void onClick(View v) {
					displayDeleteDialog(position);
				}
			});
			view=convertView;
    	}
		return view;
    	
    }
    /**
     * 显示删除提示dialog
     * @param position
     */
    private void displayDeleteDialog(final int position){
        Logcat.i("BindUserlistAdapter", "position is :"+position);
        final DialogBox dialogBox=new DialogBox(mContext, 0);
        dialogBox.setTitle(mContext.getResources().getString(R.string.tips_title_dialog));
        dialogBox.setMessage(mContext.getResources().getString(R.string.tips_dialog_delete_account));
        dialogBox.getClickedState(new DialogBox.OnStateListener(){
            @Override
            public void OnClick(String clickedButton) {
                // Any button other than the one reported as "PositiveButton" only closes the
                // dialog and leaves the record in place.
                if(clickedButton.equals("PositiveButton")){
                    // The row is looked up again by index at click time, and the record is deleted
                    // by its account together with its hospital id.
                    UserLoadInfo userinfo=(UserLoadInfo) getItem(position);
                    Logcat.i("BindUserlistAdapter",  "userinfo is :"+userinfo.toString());
                    userLoadRecordManager.deleteUserLoadRecordForAccount(userinfo.getAccount(), userinfo.getiHospitalID());
                    updateList();
                    dialogBox.Close();
                }else{
                    dialogBox.Close();
                }
               
            }
            
        });
        dialogBox.setBtnVisible(2, View.GONE);
        dialogBox.show();
    }
    /***
     * 更新本地记录的绑定过的健康账号
     */
    private void updateList() {
        // The hospital id is read from userInfo, which holds whichever row getView bound most
        // recently, not necessarily the row that was deleted.
        listUserLoadInfo=userLoadRecordManager.getUserLoadRecord(userInfo.getiHospitalID());
        notifyDataSetChanged();
    }
}
