/*
 * Shows a list of area names and numbers loaded by Tools.getAreaCodeAndName and returns the tapped
 * entry to the caller. onCreate binds the list to a CommonAdapter, and onItemClick packs the
 * chosen PhotoInformation into a result Intent with RESULT_OK and finishes. btn_finish closes the
 * page without setting a result.
 */
package com.calvidor.mhub.nethospital2.account;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.CommonAdapter;
import com.calvidor.mhub.nethospital2.bean.PhotoInformation;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.util.ViewHolder;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 国家地区编码列表
 */
public class CountryActivity extends ListActivity implements
        AdapterView.OnItemClickListener {
    private final String TAG = "CountryActivity";/*log的TAG*/
    private ListView myListView = null;/*国家地区编码列表*/
    private List<PhotoInformation> PhotoInformationList = null;/*国家地区编码数据*/
    private CommonAdapter<PhotoInformation> adapter;/*国家地区编码适配器*/
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country);
        
        myListView = getListView();
        // On a parse or IO error only the stack trace is printed; the list then has no adapter, so
        // it shows no rows and no clicks are handled.
        try {
        	PhotoInformationList = Tools.getAreaCodeAndName(getApplicationContext());
        	adapter = new CommonAdapter<PhotoInformation>(
                    getApplicationContext(), PhotoInformationList,
                    R.layout.countryitem) {
				@Override
				public void setView(ViewHolder holder, PhotoInformation item,
						int position) {
					// Each row shows the area name in tv_ctitle and its number in tv_cquhao.
					holder.setText(R.id.tv_ctitle, item.getAreaName());
					holder.setText(R.id.tv_cquhao, item.getAreaNumber());
				}
            };
            myListView.setAdapter(adapter);
            myListView.setOnItemClickListener(this);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        PhotoInformation mPhotoInformation = (PhotoInformation) parent
                .getAdapter().getItem(position);
        Logcat.i(TAG,"选择国家地区：" + mPhotoInformation.toString());
        Intent data = new Intent();
        // Under extra key "PhotoInformation", setResult delivers this Intent to an activity that
        // started this one for a result.
        data.putExtra("PhotoInformation", mPhotoInformation);
        this.setResult(RESULT_OK, data);
        finish();
    }
    
    // 关闭当前页面
    public void btn_finish(View v) {
        finish();
    }
}
