/*
 * Shows the "more" page: a version line, entries that open other screens, and an exit action that
 * ends the app. The version line shows the newer version only when
 * NetHospitalMainActivity.NewVersion compares above the installed version string. onResume shows
 * the password and feedback rows only for a stored user whose iBind is 1, and stamps visittime;
 * onPause records the span from that stamp to now for page statistics. The add button opens
 * MainTopRightDialog for a result, and a RESULT_OK reply's "url" opens in WebviewActivity. Exit
 * confirms through DialogBox, broadcasts a TCP-close action, exits the application and ends the
 * process; onDestroy also posts APP_KILL to mHandler.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.ViewPagerMainActivity;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

public class MoreActivity extends Activity {
	/**
	 * Serves both as the log tag and as the page name passed to MobclickAgent.
	 */
	private static final String TAG = "MoreActivity";
	private TextView txtVersion, txtVerContext; // 修改文本内容
	/**
	 * Set in onResume and read in onPause as the start of the visit; it stays 0 until the first
	 * resume.
	 */
	private long visittime = 0;
	private static final int APP_KILL = 1;
	/**
	 * Request code for MainTopRightDialog; onActivityResult acts only on this code with RESULT_OK.
	 */
	private static final int ATTENTION =13;     // 进入到关注页面
	private RelativeLayout rl_user_setPass = null;
	private RelativeLayout rl_user_explain = null;
	private RelativeLayout rl_feedback = null;
	private Button btn_more_add = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.page_more);
		btn_more_add = (Button) findViewById(R.id.btn_more_add);
		btn_more_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both hospital info and user info must already be set in ToolHelp; if either is
				// null, only a login toast is shown.
				if(ToolHelp.getInstance(MoreActivity.this).getHospitalInfo()!=null &&
						ToolHelp.getInstance(MoreActivity.this).getUserInfo()!=null)
				{
					Intent intent = new Intent(MoreActivity.this, MainTopRightDialog.class);
					// The dialog always gets "Myurl" as an empty string from this page.
					intent.putExtra("Myurl", "");
					MoreActivity.this.startActivityForResult(intent,ATTENTION);
				}
				else 
				{
					Tools.DisplayToast(MoreActivity.this, "您还没有登陆；请登录获得更多的服务！", false);
				}
			}
		});
		rl_user_setPass = (RelativeLayout) findViewById(R.id.rl_user_setPass);
		rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		/*显示更多界面上版本号*/
		txtVersion = (TextView) this
				.findViewById(R.id.more_page_item_twotext_title);
		txtVerContext = (TextView) this
				.findViewById(R.id.more_page_item_twotext_context);
		String version = this
				.getString(R.string.more_page_item_two_title);
		// The label is the title resource, a colon, then the installed version resource.
		version += ":" + this.getString(R.string.version);
		txtVersion.setText(version);

		// An empty NewVersion means no newer version is known, so the default context text is
		// shown.
		if (!NetHospitalMainActivity.NewVersion.equals("")) {
			// Versions are compared part by part, as numbers. Only a
			// version that sorts after the installed version counts as newer.
			if (UpdateManager.compareVersion(NetHospitalMainActivity.NewVersion, this
					.getString(R.string.version)) > 0) {
				txtVerContext.setText("最新版本：" + NetHospitalMainActivity.NewVersion);
			} else {
				txtVerContext.setText(this
						.getString(R.string.more_page_item_two_context));
			}
		} else {
			txtVerContext
					.setText(this
							.getString(R.string.more_page_item_two_context));
		}

		rl_user_explain = (RelativeLayout) findViewById(R.id.rl_user_explain);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==ATTENTION && resultCode==RESULT_OK)
		{
			// The "url" extra from the dialog's result is handed unchanged to WebviewActivity.
			String url = data.getExtras().getString("url");
			Intent intent = new Intent(this,WebviewActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		visittime = System.currentTimeMillis();
		Logger.i(TAG, "  onResume()开始时间" + visittime);
			// 用户信息
		UserInfo userinfo = ToolHelp.getInstance(this).getUserInfo();
		// Three cases: no stored user hides both rows, iBind 1 shows them, and any other iBind
		// value hides them.
		if (userinfo == null) {
			rl_user_setPass.setVisibility(View.GONE);
			rl_feedback.setVisibility(View.GONE);
		} else if (userinfo.getiBind() == 1) {
			rl_user_setPass.setVisibility(View.VISIBLE);
			rl_feedback.setVisibility(View.VISIBLE);
		} else {
			rl_user_setPass.setVisibility(View.GONE);
			rl_feedback.setVisibility(View.GONE);
		}
		// Runs on every resume, not only the first.
		MessageActivity.removeCallNotification();
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		Logger.i(TAG, "  onPause()");
		long currentTime = System.currentTimeMillis();

		// Both branches record the same span, visittime to now, under the same page name and path.
		if (Tools.isScreenOn(this)) {
			Tools.pageRecondMethod(this, visittime, currentTime, "更多", "//app/more");
		} else {
			Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
			Tools.pageRecondMethod(this, visittime, currentTime, "更多", "//app/more");

		}

		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	/**
	 * @param view
	 * 进入选择页面；
	 */
	public void onClickNetHospitalCenter(View view) {
		Intent intent = new Intent(this, ChooseHealthCenterActivity.class);
		startActivity(intent);
	}

	/**
	 * 版号升级
	 * 
	 * @param view
	 */
	public void onClickNetHospitalVersion(View view) {
		/* 检测版本 */
		if (!NetHospitalMainActivity.NewVersion.equals("")) {
			// Same version comparison as in onCreate. Nothing is sent when no newer version is
			// known or no handler is registered.
			if (UpdateManager.compareVersion(NetHospitalMainActivity.NewVersion, this
					.getString(R.string.version)) > 0) {
				// The application's handler may be null; message 2 is sent only when it exists.
				if (((NetHospitalMainApplication) getApplication())
						.getHandler() != null) {
					((NetHospitalMainApplication) getApplication())
							.getHandler().sendEmptyMessage(2);
				}

			}
		}
	}

	/**
	 * 退出登陆
	 * 
	 * @param view
	 */
	public void onClickExitLoad(View view) {

		showCloseDiag();
	}

	/**
	 * 退出网络医院
	 */
	private void showCloseDiag() {
		// The listener gets the pressed button as a name string, not an id.
		final DialogBox s = new DialogBox(this, 0);
		s.setTitle("温馨提示");
		s.setMessage("您是否要 退出网络医院?");
		s.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String clickedButton) {
				// Only "PositiveButton" leads to exit; any other button just closes the dialog.
				if (clickedButton.equals("PositiveButton")) {
					s.Close();
					// The action string must match the receiver's filter exactly, or the close
					// broadcast reaches nothing.
					String ActionName="MessageActivity.MsgBroadCastReceiver.TCPClose";
					Intent msgIntent=new Intent(ActionName);
					sendBroadcast(msgIntent);
					MoreActivity.this.finish();
					((NetHospitalBaseApplication) getApplication()).exit(null);
					// 友盟统计
					MobclickAgent.onKillProcess(getApplicationContext()); 
					// System.exit(0) ends the process, so it must stay last, after the broadcast,
					// finish, application exit and analytics call.
					System.exit(0);
					
				} else {
					s.Close();
				}
			}
		});
		// Hides the dialog's button at index 2 before showing it.
		s.setBtnVisible(2, View.GONE);
		s.show();

	}
	/*密码修改按钮*/
	public void onClickUserSetPassWord(View v){
		Intent intent=new Intent(this, User_SetPassWordActivity.class);
		startActivity(intent);
	}
	/*投诉建议按钮*/
	public void onClickUserFeedBack(View v){
		Intent intent=new Intent(this, More_FeedBackActivity.class);
		startActivity(intent);
	}
	/*新手指引*/
	public void onClickUser_Explain(View v){
		SharedPreferences sharedPreferences=getSharedPreferences("guideData", MODE_PRIVATE);
		// commit() writes "Explain" synchronously, so the flag is stored before
		// ViewPagerMainActivity starts and reads it.
		sharedPreferences.edit().putBoolean("Explain", true).commit();
		Intent intent=new Intent(this, ViewPagerMainActivity.class);
		startActivity(intent);
	}
	
	/*健康账号按钮*/
	public void onClickChangeUserAccount(View v){
		Intent intent=new Intent(this, HostptialbindlistActivity.class);
		// Passes the current hospital info, which may be null if none is set.
		intent.putExtra("HospitalInfo", ToolHelp.getInstance(this).getHospitalInfo());
		startActivity(intent);
	}

	/**
	 * A no-argument Handler created at field init binds to the main thread's looper, so
	 * handleMessage runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case APP_KILL:
				// The 300 ms sleep blocks the UI thread before the application exit.
				try {
					// 基于Message的退出方案 延迟300毫秒，给TCP通信模块处理时间 因为TCP是新起的线程
					Thread.sleep(300);
					((NetHospitalBaseApplication) getApplication()).exit(null);
					// 友盟统计
					MobclickAgent.onKillProcess(getApplicationContext());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logcat.i(TAG, "onDestroy.....");
		// Every destroy of this activity posts APP_KILL, so leaving this page by any route ends in
		// application exit.
		mHandler.sendEmptyMessage(APP_KILL);
	}
	

}
