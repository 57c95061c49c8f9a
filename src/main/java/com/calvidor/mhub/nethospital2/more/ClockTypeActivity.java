/*
 * Shows a two-level list of clock types fetched from the server. Creation starts a WebMananger
 * with a callback and, a second later, sends a request with function id 1429. The callback parses
 * the reply and posts message 0 or -1 to mhandler. On 0, mhandler groups child items under their
 * parent IDs in hashMap, removes them from the top list and binds the rest to the ListView.
 * Tapping an item that has children opens ClockTypeSubActivity with them; any other item opens
 * DeskClockMainActivity.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.ClockTypeAdapter;
import com.calvidor.mhub.nethospital2.deskclock.DeskClockMainActivity;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.ClockTypeBean;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockTypeActivity extends Activity{
	
	private final String TAG = "ClockTypeActivity";
	
	private ListView list_clock = null;
	private Button btnclock_back = null;
	private ClockTypeAdapter adapter = null;
	private WebMananger manager = null;
	private getClockTypeFormCallBack callback = null;
	private CustomProgressDialog dialog;
	
	/**
	 * Beans from the latest reply; after grouping it holds only the items that are not children of
	 * another item in the same reply.
	 */
	ArrayList<ClockTypeBean> listClockTypeBean = new ArrayList<ClockTypeBean>();
	ArrayList<ClockTypeBean> listsubClockTypeBean = null;
	
	/**
	 * Maps a parent CTypeID to the beans whose CTypeParentID equals it; item clicks use it to
	 * choose between the sub-list and the clock screen.
	 */
	HashMap<Integer, ArrayList<ClockTypeBean>> hashMap = new HashMap<Integer, ArrayList<ClockTypeBean>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication)getApplication()).addActivity(this);
		setContentView(R.layout.clock_listview);
		findView();		
	}
	
	@Override
	protected void onResume() {
		// The adapter stays null until the first successful reply.
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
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
		
	private void findView() {
		dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		// The callback must exist before the manager is built with it, and the manager must be
		// started before sendData queues a send.
		callback = new getClockTypeFormCallBack();
		manager = new WebMananger(false, callback);
		manager.start();
		sendData();

		list_clock = (ListView)findViewById(R.id.list_clock);
		btnclock_back = (Button) findViewById(R.id.btnclock_back);
		btnclock_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		list_clock.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				ClockTypeBean clockTypeBean = (ClockTypeBean) adapterview.getAdapter().getItem(position);
				// An item whose id is a key has children, and only that group is passed on; for
				// example key 1 mapped to [B, C] sends [B, C].
				if(hashMap.containsKey(clockTypeBean.getCTypeID())){
					Intent intent = new Intent(ClockTypeActivity.this, ClockTypeSubActivity.class);
					ArrayList<ClockTypeBean> listClockType = hashMap.get(clockTypeBean.getCTypeID());	
					intent.putExtra("clockTypeBeanList", listClockType);
					startActivity(intent);
				}else{
					Intent intent = new Intent(ClockTypeActivity.this, DeskClockMainActivity.class);
					intent.putExtra("clockTypeBean", clockTypeBean);
					startActivity(intent);
				}
			}
		});
	}
	
	
	
	
	
	
		
	private void sendData() {
		boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
		// Without a network the request is skipped and no progress dialog is shown.
		if (!Check_ActiveNetworkInfo) {
			Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
		} else {
			showProgressDialog();
			// The request body is built once, before the delay.
			final byte[] data = getCaseUploatBuildJsonParam();
			// mhandler is set when the object is constructed, so it exists here even though it is
			// declared further down; site URL and user ID are read when the delayed send runs.
			mhandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					String strWebAddress = ToolHelp.getInstance(ClockTypeActivity.this).getHospitalInfo().getMobileSiteUrl();	
					int iUserID = ToolHelp.getInstance(ClockTypeActivity.this).getUserInfo().getiUserID();
					long token = Tools.getToken(iUserID);
					manager.send(strWebAddress, token, -1, 10, 1429, 0, data);
				}
			}, 1000);
		}
	}
	
	/**
	 * @return 拼接访问http的参数
	 */
	private byte[] getCaseUploatBuildJsonParam() {
		JSONObject jsonObj = new JSONObject();
		byte [] bs = null;
		try {
			// On a JSONException the method returns null as the body.
			jsonObj.put("CategoryID", 85);
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		return bs;
	}

	public class getClockTypeFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnReceive(int biz, int iFlowno, int iFunid, int iResult,
				byte[] content_buff) {
			// Replies for any other function id are ignored.
			if (iFunid == 1429) {
				// Replaces the shared list; a null or empty parse posts -1 instead of 0.
				listClockTypeBean = NethospitalUtil.parseJsonUClockTypeInfo(content_buff);
				if(listClockTypeBean!=null&&listClockTypeBean.size()>0){
					Message message = mhandler.obtainMessage();
					message.what = 0;
					message.sendToTarget();
					Logger.i(TAG, "0--获取闹钟接口成功");
				}else{
					mhandler.sendEmptyMessage(-1);
					Logcat.i(TAG, "获取闹钟接口失败:-1");
				}
			}
		}
		
		@Override
		public void OnMessage() {
		}
		
		@Override
		public void OnSend(int biz, int iFlowno, int iFunid, long lResult) {
			closeProgressDialog();
			// The dialog closes once the send finishes; any result code other than 11111 posts -1.
			if (lResult != 11111L) {
				mhandler.sendEmptyMessage(-1);
			}
		}
	}
	
	/**
	 * 显示覆盖网络请求窗
	 */
	public void showProgressDialog(){
		if(dialog==null){
			dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		}
		// The dialog is not shown while the activity is finishing.
		if(!isFinishing()){
			dialog.show(false);
		}
		
	}
	
	
	/**
	 * 关闭覆盖网络请求窗
	 */
	public void closeProgressDialog(){
		if(dialog==null){
			dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		}
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		
	}
		
	@Override
	protected void onDestroy() {
		closeProgressDialog();
		if (manager != null) {
			manager.stop();
		}
		super.onDestroy();
	}
	
	/**
	 * Created on the main thread during construction, so messages are handled on the main looper,
	 * where the list and adapter may be touched.
	 */
	private Handler mhandler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:                //获取闹钟接口成功
					closeProgressDialog();
					// Clears the shared parent-ID list before refilling it; a parent ID is added
					// once per child, so it can repeat.
					ToolHelp.getInstance(getApplicationContext()).getCTypeParentIDList().clear();
					// Compares every pair: with A(id 1, parent 0), B(id 2, parent 1) and C(id 3,
					// parent 1), the map becomes {1: [B, C]} and the parent list becomes [1, 1].
					for(int i=0;i<listClockTypeBean.size();i++){
						int CTypeID = listClockTypeBean.get(i).getCTypeID();
						for(int j=0;j<listClockTypeBean.size();j++){
							int CTypeParentID = listClockTypeBean.get(j).getCTypeParentID();
							if(CTypeID==CTypeParentID){
								ToolHelp.getInstance(getApplicationContext()).getCTypeParentIDList().add(CTypeParentID);
								ClockTypeBean clocktype = listClockTypeBean.get(j);								
								if(hashMap.containsKey(CTypeID)){
									hashMap.get(CTypeID).add(clocktype);
								}else{
									listsubClockTypeBean = new ArrayList<ClockTypeBean>();
									listsubClockTypeBean.add(clocktype);
									hashMap.put(CTypeID,listsubClockTypeBean);
								}
							}
						}
					}	
					
					Iterator<Map.Entry<Integer, ArrayList<ClockTypeBean>>> iter = hashMap.entrySet().iterator();
					while (iter.hasNext()) {
					Map.Entry<Integer, ArrayList<ClockTypeBean>> entry = iter.next(); 
					int key = entry.getKey(); 	
					ArrayList<ClockTypeBean> val = entry.getValue(); 
					System.out.println("key :"+key + "value:"+ val.size());
					// Drops each group's children from the top list; in the example only A is
					// left.
					listClockTypeBean.removeAll(val);
					}
					
					adapter = new ClockTypeAdapter(ClockTypeActivity.this, listClockTypeBean);					
					list_clock.setAdapter(adapter); 
					break;
				case -1:
				default:
					// A failure only closes the dialog and leaves the list as it was.
					closeProgressDialog();
					break;
				}
			
		}
	};

	
}
