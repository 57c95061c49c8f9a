/*
 * Binds ItiemMessageActivity.MsgItemData entries to rows that show a time, the message text and an
 * optional attachment link. The link displays the entry's LinkText but opens its desinfo value as
 * the url in WebviewActivity, and an empty desinfo hides the link.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.message.ItiemMessageActivity;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import java.util.List;

public class MsgItemAdapter extends BaseAdapter
{

    private List<ItiemMessageActivity.MsgItemData> listMsgItem;
    private Context mContext;

    public MsgItemAdapter(Context context, List<ItiemMessageActivity.MsgItemData> listData)
    {
        listMsgItem = listData;
        this.mContext = context;
    }

    @Override
    public int getCount()
    {
        return listMsgItem.size();
    }

    @Override
    public Object getItem(int position)
    {
        return listMsgItem.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Holds the row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById calls.
     */
    public class ViewHolder
    {
        TextView tv_time = null;// 消息时间
        TextView tv_contextMessage = null;// 消息文本内容
        // 消息附件链接
        TextView tv_desifno = null;    
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder mView;// 缓存当前View
        if (convertView == null)
        {
            mView = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.page_messagebase, null);
            mView.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            mView.tv_contextMessage = (TextView) convertView
                    .findViewById(R.id.tv_contentMessage);
            mView.tv_desifno = (TextView) convertView.findViewById(R.id.tv_desifno);
            convertView.setTag(mView);
        }
        else
        {
            mView = (ViewHolder) convertView.getTag();
        }

        String time = listMsgItem.get(position).time;
        mView.tv_time.setText(time);
        mView.tv_contextMessage.setText(listMsgItem.get(position).context);
        mView.tv_desifno.setText(listMsgItem.get(position).LinkText);
        // Visibility depends on desinfo, not on LinkText. desinfo must be non-null, since equals
        // is called on it.
        if(listMsgItem.get(position).desinfo.equals(""))
        {
        	mView.tv_desifno.setVisibility(View.GONE);
        }
        else
        {
        	mView.tv_desifno.setVisibility(View.VISIBLE);
        	
        }
        final int itemPosition = position;
        // A new listener replaces the previous one on each bind, so a recycled view opens the link
        // of the row it now shows.
        mView.tv_desifno.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, WebviewActivity.class);
                // The entry is read from listMsgItem by index at click time, so it uses whatever
                // element sits at that position then.
                intent.putExtra("url", listMsgItem.get(itemPosition).desinfo);
                intent.putExtra("tabBg", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }
}
