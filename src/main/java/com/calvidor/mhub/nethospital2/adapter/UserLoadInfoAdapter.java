/*
 * Lists saved login accounts, with each row showing the account name and a delete icon. Tapping
 * the icon removes that entry from the list given to the constructor. It then deletes the stored
 * record by account and hospital id through UserLoadRecordManager and redraws the list.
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

import java.util.List;

public class UserLoadInfoAdapter extends BaseAdapter
{
    private List<UserLoadInfo> listUserLoadInfo = null;
    /**
     * Holds the item from the latest getView call only, and click handlers use their own captured
     * copy instead.
     */
    private UserLoadInfo userInfo = null;
    private Context mContext;
    /**
     * Created once per adapter and used by every delete click.
     */
    private UserLoadRecordManager userLoadRecordManager;
    

    public UserLoadInfoAdapter(Context mContext, List<UserLoadInfo> listUserLoadInfo)
    {
        this.mContext = mContext;
        // The list is kept by reference, so deletions made here also change the caller's list.
        this.listUserLoadInfo = listUserLoadInfo;        
        this.userLoadRecordManager = new UserLoadRecordManager(mContext);
    }

    @Override
    public int getCount()
    {
        return listUserLoadInfo.size();
    }

    @Override
    public Object getItem(int position)
    {
        return listUserLoadInfo.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public static class ViewHolder
    {
        TextView userIdText = null;
        ImageView deleteUser = null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder mView ;
        if (listUserLoadInfo.size() == 0)
        {
            return null;
        }
        // This field is overwritten on each bind, so it cannot tell which row a later click
        // belongs to.
        userInfo = listUserLoadInfo.get(position);
        if (convertView == null)
        {
            mView = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.listview_item, null);
            mView.userIdText = (TextView) convertView
                    .findViewById(R.id.listview_userid);
            mView.deleteUser = (ImageView) convertView.findViewById(R.id.login_delete_user);
            convertView.setTag(mView);
        }
        else
        {
            mView = (ViewHolder) convertView.getTag();
        }
        mView.userIdText.setText(userInfo.getAccount());
        // 记住本行对应的用户,点击删除时使用
        final UserLoadInfo rowUserInfo = userInfo;
        // Each bind sets a fresh listener, so a recycled row deletes the user it now shows.
        mView.deleteUser.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				// remove(Object) drops the first element equal to this user, and nothing is
				// removed if the list no longer holds it.
				listUserLoadInfo.remove(rowUserInfo);
				//数据库操作
				userLoadRecordManager.deleteUserLoadRecordForAccount(rowUserInfo.getAccount(),rowUserInfo.getiHospitalID());	
				// The redraw comes after both the list and the stored record have been updated.
				UserLoadInfoAdapter.this.notifyDataSetChanged();
				
			}
		});
        return convertView;
    }
    
}
