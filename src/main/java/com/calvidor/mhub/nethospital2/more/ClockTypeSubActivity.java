/*
 * Shows the child clock types passed in the "clockTypeBeanList" extra by ClockTypeActivity and
 * opens DeskClockMainActivity for the tapped one, passing that bean as "clockTypeBean".
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.ClockTypeSubAdapter;
import com.calvidor.mhub.nethospital2.deskclock.DeskClockMainActivity;
import com.calvidor.mhub.nethospital2.lib.bean.ClockTypeBean;

import java.util.ArrayList;

public class ClockTypeSubActivity extends ListActivity {
	
	private final String TAG = "ClockTypeSubActivity";
	
	private ListView mListView =null;
	private ClockTypeSubAdapter adapter = null;
	private Button btnclock_back = null;
	private SharedPreferences preferences=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clock_listview_sub);

		btnclock_back = (Button) findViewById(R.id.btnclocksub_back);
		btnclock_back.setOnClickListener(new View.OnClickListener() {
									
			@Override
			public void onClick(View v) {
				finish();						
			}
		});
		 
		mListView = getListView();
		 
		// The list arrives serialized from the parent screen's item click, so it holds only that
		// parent's children.
		ArrayList<ClockTypeBean> list = (ArrayList<ClockTypeBean>) getIntent().getSerializableExtra("clockTypeBeanList");

		// The adapter is built here, so it is never null when onResume runs.
		adapter = new ClockTypeSubAdapter(getApplicationContext(), list);
		mListView.setAdapter(adapter);
		
		preferences = getSharedPreferences("UserLoadInfo_Pre", MODE_PRIVATE);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				// The tapped bean is taken from the adapter and handed on unchanged.
				ClockTypeBean clockTypeBean = (ClockTypeBean) adapterview.getAdapter().getItem(position);
				Intent intent = new Intent(ClockTypeSubActivity.this,DeskClockMainActivity.class);	
				intent.putExtra("clockTypeBean", clockTypeBean);	
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Refreshes the rows each time the screen comes back to the front, before the superclass
		// resume.
		adapter.notifyDataSetChanged();
		adapter.ishashSub();
		super.onResume();
	}
		 	
}
