/*
 * Lists the saved login records for one hospital so the user can pick an account to log in with,
 * or start over with a different account. The hospital comes from the launching Intent. The
 * records come from UserLoadRecordManager, unless the Intent supplies its own list. Picking a
 * record or pressing the switch-account button follows the same reset path: it writes a blank
 * UserInfo, updates the "UserLoadInfo_Pre" preferences, clears the ToolHelp cache, stops TCP,
 * broadcasts CLEANEDITEXT and opens LoadHealthCenterActivity. Both the back button and the back
 * key close the screen only while the stored user has iBind equal to 1.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.BindUserlistAdapter;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.tcp.TcpMananger;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.util.Tools;

import java.util.List;

/**
 * 已经绑定的用户列表，可单击选择要登录的用户，也可进人切换用户，输入新用户账号
 * 
 */
public class BindUserListActivity extends ListActivity {
	
	/** 用于错误日志输出的TAG */
	private static final String TAG = "BindUserListActivity";
	
	/**
	 * Action of the broadcast sent before leaving, so that any receiver registered for it can
	 * empty the account and password input fields.
	 */
	private static final String CLEANEDITEXT = "clean.EdittextBroadCastReceiver";

	private ListView mListView = null;
	
	/**
	 * Built only when there is at least one record; the item click listener uses it to highlight
	 * the chosen row.
	 */
	private BindUserlistAdapter adapter = null;
	
	/** 其它医院 */
	private Button tv_other_hosptital = null;
	
	private TextView bind_hosptial_title = null;
	
	private Button btn_changeAccount = null;
	
	/**切换账号 */
	private Button btn_other_account = null;
	
	/**
	 * Read from the "HospitalInfo" extra and passed on under that same key to
	 * LoadHealthCenterActivity.
	 */
	private HospitalInfo hospitalInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) this.getApplication()).addActivity(this);
		this.setContentView(R.layout.binduserlist);
		initView();
	}

	private void initView() {
		// Mode 0 is MODE_PRIVATE. This file holds the "account", "HospitalID" and "isSave" keys
		// that the click handlers below write.
		this.preferences = this.getSharedPreferences("UserLoadInfo_Pre", 0);
		this.tv_other_hosptital = (Button)this.findViewById(R.id.tv_other_hosptital);
		this.bind_hosptial_title = (TextView)this.findViewById(R.id.bind_hosptial_title);
		//单击返回按钮
		this.btn_changeAccount = (Button)this.findViewById(R.id.btn_changeAccount);
		this.btn_other_account = (Button)this.findViewById(R.id.btn_other_account);
		this.mListView = this.getListView();
		
		this.hospitalInfo = this.getIntent().getParcelableExtra("HospitalInfo");	
		//从Intent中取出医院信息并显示
		if(this.hospitalInfo != null) {
			bind_hosptial_title.setText(this.hospitalInfo.getHospitalName() + " " + 
					     this.getResources().getString(R.string.more_page_item_one_title));
		}

		UserLoadRecordManager manager = new UserLoadRecordManager(this);
		// Default source: the records stored on the device for this hospital's ID.
		List<UserLoadInfo> listUserLoadInfo = manager.getUserLoadRecord(this.hospitalInfo.getHospitalID());
		//切换账号时列出20008返回的该手机号的账号
		if(this.getIntent().hasExtra("listUserLoadInfo")) {
			// On an account switch this extra replaces the stored records completely; the two
			// lists are not merged.
			listUserLoadInfo = (List<UserLoadInfo>) this.getIntent().getSerializableExtra("listUserLoadInfo");
		}
		
		// With an empty list there is nothing to choose, so the else branch opens the login screen
		// at once.
		if(listUserLoadInfo.size() > 0){
			
			/** Listview适配器，填充登录记录 */
			adapter = new BindUserlistAdapter(this,listUserLoadInfo);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adaterview, View view,int position, long id) {	
					//点击条目改变点击的项的颜色
					adapter.setPosition(position);
					// setPosition alone does not redraw anything; notifyDataSetChanged makes the
					// list repaint so the new highlight shows.
					adapter.notifyDataSetChanged();
					//当点击Listview对应的条目时，获取条目的有关信息，
					//再跳转到LoadHealthCenterActivity
					UserLoadInfo userLoadInfo = (UserLoadInfo)adaterview.getItemAtPosition(position);
					
					//解绑 
					UserInfoManager usermanager = new UserInfoManager(BindUserListActivity.this);
					// Builds a UserInfo from only the phone number, with every other field zero,
					// empty, null or -1, and passes it to updateUserInfo to drop the current
					// binding.
					UserInfo stUserInfo = new UserInfo(ToolHelp.getInstance(BindUserListActivity.this).getPhoneNum(), 
							1,
            				0,0,0,"","",
            				"",0,null,"","","","","","",-1,"","","","");
            		usermanager.updateUserInfo(stUserInfo);
					
					String account = userLoadInfo.getAccount();
					// The account and hospital ID are stored so the login screen can prefill them
					// for the chosen record.
					preferences.edit().putString("account", account).commit();
					int HospitalID = userLoadInfo.getiHospitalID();
					preferences.edit().putInt("HospitalID", HospitalID).commit();
					
					//是否保存密码
					UserLoadRecordManager userLoadRecordMananger = new UserLoadRecordManager(BindUserListActivity.this);
					// Looks up the saved record for this exact account and hospital to copy its
					// save-password flag. If no record is found, isSave stays 0 (do not save).
					UserLoadInfo userLoadInfo2 = userLoadRecordMananger.getUserLoadRecordForSave(account,HospitalID);
					
					int isSave = 0;
					if(userLoadInfo2 != null){
						isSave = userLoadInfo2.getiSave();
					}
					//0:不保存 1:保存
					preferences.edit().putInt("isSave", isSave).commit();
					
					//把ToolHelp在内存中的信息全部清除
					ToolHelp.getInstance(BindUserListActivity.this).setHospitalInfo(null);
					// Hospital, user and server info are all cleared so that nothing from the
					// previous session is reused by the next login.
					ToolHelp.getInstance(BindUserListActivity.this).setUserInfo(null);
					ToolHelp.getInstance(BindUserListActivity.this).setServerInfo(null);
					// Stores an empty string in URL slot 103.
					NethospitalUtil.saveUrl(BindUserListActivity.this, 103, "");
					if(TcpMananger.getInstance() != null) {
						// The TCP manager is stopped only if an instance already exists; without
						// that check there would be nothing to call stop on.
						TcpMananger.getInstance().stop();
					}
					//发广播清空账号密码输入框
					Intent intent = new Intent(CLEANEDITEXT);
					sendBroadcast(intent);					
				
					Intent it = new Intent(BindUserListActivity.this,LoadHealthCenterActivity.class);
					// CLEAR_TOP: if LoadHealthCenterActivity is already in the task, the
					// activities above it are closed and it is reused, instead of a second copy
					// being stacked.
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.putExtra("HospitalInfo", hospitalInfo);
					BindUserListActivity.this.startActivity(it);
				}
			});
		}else{
			
			Intent intent = new Intent(BindUserListActivity.this, LoadHealthCenterActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("HospitalInfo", this.hospitalInfo);
			this.startActivity(intent);
			
			// Finishing here means Back from the login screen cannot return to an empty list.
			this.finish();
		}
		
		/**返回*/
		btn_changeAccount.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The screen may be left only while a bound user (iBind == 1) is stored. Otherwise
				// a toast explains that no user is logged in, and the screen stays open.
				UserInfo userInfo = Tools.getUserInfo(getApplicationContext());
				//判断是否是登录状态
				if(userInfo != null && userInfo.getiBind() == 1) {
					BindUserListActivity.this.finish();
				} else {
					//提示不处于登录状态
					Tools.DisplayToast(getApplicationContext(), 
							getResources().getString(R.string.changenologin), false);
					return;
				}
			}
		});
		
		/**选择其它医院*/
		tv_other_hosptital.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens hospital selection with CLEAR_TOP, which keeps the current hospital and
				// account state as it is.
				Intent intent = new Intent(BindUserListActivity.this, ChooseHealthCenterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				BindUserListActivity.this.startActivity(intent);	
			}
		});
		
		/**选择其它帐号*/
		btn_other_account.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				//解绑
				UserInfoManager usermanager = new UserInfoManager(BindUserListActivity.this);
				// Runs the same reset as an item click, but stores a null account, HospitalID 0
				// and isSave 0. The login screen therefore opens with no account prefilled.
				UserInfo stUserInfo = new UserInfo(ToolHelp.getInstance(BindUserListActivity.this).getPhoneNum(), 
						    1,
		        			0,0,0,"","",
		        			"",0,null,"","","","","","",-1,"","","","");
		        usermanager.updateUserInfo(stUserInfo);
		        //清除sharePreference中缓存的账号信息
				preferences.edit().putString("account", null).commit();
				preferences.edit().putInt("HospitalID", 0).commit();
				preferences.edit().putInt("isSave", 0).commit();
				
				//把ToolHelp在内存中的信息全部清除
				ToolHelp.getInstance(BindUserListActivity.this).setHospitalInfo(null);
				ToolHelp.getInstance(BindUserListActivity.this).setUserInfo(null);
				ToolHelp.getInstance(BindUserListActivity.this).setServerInfo(null);
				NethospitalUtil.saveUrl(BindUserListActivity.this, 103, "");
				if(TcpMananger.getInstance() != null) {
					TcpMananger.getInstance().stop();
				}				
				//发广播清空账号密码输入框
				Intent intent = new Intent(CLEANEDITEXT);
				sendBroadcast(intent);
				Intent it = new Intent(BindUserListActivity.this,LoadHealthCenterActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("HospitalInfo", hospitalInfo);
				BindUserListActivity.this.startActivity(it);
			}
		});
	}
	
	private SharedPreferences preferences = null;
	
	/** 密码加密key */
	private String PswKey = "PSW_KEY_PLACEHOLDER";
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key the result is always true, so the key is consumed whether the screen
		// closes or the toast is shown.
		boolean bRtn = true;
		
		//监听返回键
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			UserInfo userInfo = Tools.getUserInfo(getApplicationContext());
			//判断是否是登录状态
			if(userInfo != null && userInfo.getiBind() == 1) {
				BindUserListActivity.this.finish();
			} else {
				//提示不处于登录状态
				Tools.DisplayToast(getApplicationContext(), 
						getResources().getString(R.string.changenologin), false);
				return bRtn;
			}
		} else {
			// All other keys get the default ListActivity handling.
			bRtn = super.onKeyDown(keyCode, event);
		}
		
		return bRtn;
	}
}
