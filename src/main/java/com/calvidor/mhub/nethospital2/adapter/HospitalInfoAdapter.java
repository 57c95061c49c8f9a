/*
 * Lists hospitals by name and marks the one whose id equals hospitalId with a bound label taken
 * from string resources. The caller sets hospitalId through the setter, and rows read it on their
 * next bind. A change therefore shows only after the list is refreshed.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;

import java.util.List;

/**
 * 医院列表的adapter
 */
public class HospitalInfoAdapter extends BaseAdapter{
    private  Context mContext;// 定义一个上下文环境
    private List<HospitalInfo> listhospital=null;//定义一个HospitalInfo型的链表
    private HospitalInfo mmHospitalInfo;//定义hospitalinfo对象。
    /**
     * Defaults to 0 until set; only a hospital whose id equals this value gets the label.
     */
    private int hospitalId;
    public int getHospitalId() {
        return hospitalId;
    }
    public void setHospitalId(int hospitalId) {
        this.hospitalId = hospitalId;
    }
    /**
     * 自定义适配器构造函数,初始化需要的对象和变量;
     * @param context 上下文环境
     * @param listnewhospitalinfo 放有医院信息的链表
     */
    public HospitalInfoAdapter(Context context,List<HospitalInfo> listnewhospitalinfo){
        this.mContext = context;
        this.listhospital=listnewhospitalinfo;
    }
    @Override
    public int getCount() {
        return listhospital.size();
    }

    @Override
    public Object getItem(int position) {
        return listhospital.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row indexes.
        return position;
    }

    // 声明创建一个类对象用于获取item界面中的各个view的各种属性
    public static class ViewHolder {
        TextView item_hospitaltitle;
        TextView tem_banding;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // An empty list leaves view null and returns null, since no row exists to bind.
        if (listhospital.size() == 0) {

            }
        else {
            // Kept in a field, but it is only used within this call.
            mmHospitalInfo=listhospital.get(position);//得到该序号的HospitalInfo实例
                    //如果没有现成的ViewHolder可以复用，则需要创建一个新的ViewHolder
                    if (convertView== null) {
                        ViewHolder viewCache = new ViewHolder();
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.page_choosehealthcare_listitem, null);//将item界面加载成一个对象
                        viewCache.item_hospitaltitle=(TextView) convertView.findViewById(R.id.choosehealthcare_page_item_title);
                        viewCache.tem_banding = (TextView) convertView.findViewById(R.id.tv_binding);
                        // 将对象中各个View的信息保存到convertView中，以后就不用重新绘制
                        convertView.setTag(viewCache);
                    }
                    //在创建了convertView或者不为空时，可以直接拿出convertView中的对象
                    ViewHolder mView = (ViewHolder)convertView.getTag();
                    //对该convertView里的各个属性赋值
                    mView.item_hospitaltitle.setText(mmHospitalInfo.getHospitalName());
                    // Both branches write the label because a recycled row may still carry it from
                    // a hospital bound earlier. Non-matching rows hide the label and clear its
                    // text.
                    if(mmHospitalInfo.getHospitalID() == hospitalId){
                        mView.tem_banding.setVisibility(View.VISIBLE);
                        mView.tem_banding.setText(mContext.getString(R.string.choosehealthcare_page_bindtext));
                    }else{
                        mView.tem_banding.setVisibility(View.GONE);
                        mView.tem_banding.setText("");
                    }
                    view=convertView;
        }
        return view;
    }

}
