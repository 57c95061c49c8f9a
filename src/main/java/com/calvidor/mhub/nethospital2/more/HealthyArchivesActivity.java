/*
 * Shows a list of health archive entries loaded from HealthyArchives.xml and opens the chosen
 * entry's page in WebviewActivity. onCreate must run initUI, initData and then initView, because
 * initView uses both the views found in initUI and the list loaded in initData. Each row finds its
 * icon by drawable name and uses alternating backgrounds. Tapping a row joins the hospital's
 * mobile site URL with that entry's relative path.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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
 * 健康档案列表，点击条目打开对应的网页
 */

public class HealthyArchivesActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private final String TAG = "HealthyArchivesActivity";
	private Button btn;
	private TextView title;
	private List<PhysicalExamDefaultBean> data;
	private ListView lv;
	private CommonAdapter<PhysicalExamDefaultBean> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthy_archives);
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
		adapter = new CommonAdapter<PhysicalExamDefaultBean>(
				getApplicationContext(),
				data,
				R.layout.item_listview_physical_exam_content) {

			@Override
			public void setView(ViewHolder holder,
					PhysicalExamDefaultBean item,int position) {
				String icon = item.getIcon();
				// getIdentifier looks up the bean's icon string as a drawable name in this package
				// and returns 0 when no such drawable exists.
				int iconId = (int) getResources().getIdentifier(icon,
						"drawable", "com.calvidor.mhub.nethospital2");
				holder.setImageResource(R.id.id_item_listview_physical_exam_img,
						iconId);
				holder.setText(R.id.id_item_listview_physical_exam_title,
						item.getName());
				
				//设置listview背景
				if (position % 2 == 0) {
					holder.setLayoutBackground(R.id.linear_health, Color.WHITE);
				} else {
					holder.setLayoutBackground(R.id.linear_health, 0XFFEEFAF9);
				}

			}
		};
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

	}

	private void initData() {
		
		data = Tools.getDefaultXMLData(getApplicationContext(),"HealthyArchives.xml","HealthyArchives.xml");
		Log.i(TAG, data.toString());
		
	}

	private void initUI() {
		btn = (Button) findViewById(R.id.btn_titlebar_left);
		title = (TextView) findViewById(R.id.tv_titlebar_center);
		title.setText(getResources().getString(R.string.archives));
		lv = (ListView) findViewById(R.id.id_healthy_archives_lv);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PhysicalExamDefaultBean defaultBean = adapter.getItem(position);
		String conteturl = defaultBean.getConteturl();
		// Rows whose path is null or empty do nothing, since TextUtils.isEmpty treats both as
		// empty.
		if(!TextUtils.isEmpty(conteturl)){
			skipIntoWebView(conteturl);
		}
	}

	private void skipIntoNextActivity(Class<?> cls) {
		Intent intent = new Intent(getApplicationContext(), cls);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	private void skipIntoWebView(String url) {
		// The site URL and the relative path are concatenated as they are, so the stored path must
		// supply any separating slash.
		String finalUrl  = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl()+url;
		Log.i(TAG, finalUrl);
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("url", finalUrl);
		intent.putExtra("tabBg", 5);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titlebar_left:
			finish();
			// Plays the same slide animations used when the web view screen opens.
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}
}
