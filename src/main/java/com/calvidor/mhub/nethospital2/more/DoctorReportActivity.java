/*
 * Lists report entries loaded from the DoctorReport.xml asset data, each drawn with an icon looked
 * up by name and a title. Tapping an entry with a content URL opens WebviewActivity on the
 * hospital's mobile site URL joined to that path. An entry with an empty URL only shows a toast.
 * The title-bar button closes the screen with a slide animation.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.CommonAdapter;
import com.calvidor.mhub.nethospital2.lib.bean.PhysicalExamDefaultBean;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.util.ViewHolder;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 功能描述：就医报告的界面
 */

@Deprecated
public class DoctorReportActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{

	private final String TAG = "DoctorReportActivity";

	private Button btn;

	private TextView title;
	
	private CommonAdapter<PhysicalExamDefaultBean> adapter;
	
	private List<PhysicalExamDefaultBean> data;
	
	private ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthy_archives);
		// Order matters: initView uses the views found by initUI and the list loaded by initData.
		initUI();
		initData();
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	private void initView() {
		btn.setOnClickListener(this);
		adapter = new CommonAdapter<PhysicalExamDefaultBean>(getApplicationContext(), data, R.layout.item_listview_physical_exam_content) {

			@Override
			public void setView(ViewHolder holder, PhysicalExamDefaultBean item, int position) {
				//设置图片
				String icon = item.getIcon();
				// Resolves the icon name to a drawable id in the app package; getIdentifier
				// returns 0 when no drawable of that name exists.
				int iconId = DoctorReportActivity.this.getResources().getIdentifier(icon, "drawable", "com.calvidor.mhub.nethospital2");
				holder.setImageResource(R.id.id_item_listview_physical_exam_img, iconId);
				//设置标题
				holder.setText(R.id.id_item_listview_physical_exam_title, item.getName() );
			}
		};
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	private void initData() {
		data = Tools.getDefaultXMLData(getApplicationContext(),"DoctorReport.xml", "DoctorReport.xml");
	}

	private void initUI() {
		btn = (Button)findViewById(R.id.btn_titlebar_left);
		title = (TextView)findViewById(R.id.tv_titlebar_center);
		title.setText("就医报告");
		lv = (ListView) findViewById(R.id.id_healthy_archives_lv);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PhysicalExamDefaultBean defaultBean = adapter.getItem(position);
		String conteturl = defaultBean.getConteturl();
		// Null or empty URLs are caught here, so skipIntoWebView always gets a non-empty path.
		if(TextUtils.isEmpty(conteturl)){
			Toast.makeText(getApplicationContext(), "服务器地址返回空", Toast.LENGTH_SHORT).show();
		}else{
			skipIntoWebView(conteturl);
		}
	}
	/**
	 * 跳转到下一个Activity
	 */
	private void skipIntoNextActivity(Class<?> cls) {
		Intent intent = new Intent(getApplicationContext(), cls);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titlebar_left:
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
		}
	}
	
	/**
	 * 跳转到加载远程url的webview界面
	 * @param url 	网址
	 */
	private void skipIntoWebView(String url){
		// The stored path is treated as relative and joined directly to the hospital's mobile site
		// URL; no separator is added between them.
		url = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl()+url;
		Log.i(TAG, url);
		Intent intent = new Intent(this,WebviewActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
