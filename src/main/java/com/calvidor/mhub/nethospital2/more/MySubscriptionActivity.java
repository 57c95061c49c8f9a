/*
 * Shows the screen where a user picks departments of interest. It appears only on the user's first
 * login and otherwise goes straight to the main activity. On first login it builds the views, asks
 * the platform through WebMananger for the subscription list (function 1411) and clears the
 * first-login flag. OnReceive routes each reply by function code to a parser, which posts the
 * result to uiHanle, and uiHanle updates the views. The item checkboxes and the select-all box
 * edit the "Status" values in the shared subt model, and the OK button uploads subt (function
 * 1412). A load failure, an empty list and any upload reply all end in subFinish, which returns to
 * NetHospitalMainActivity.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.SubscriptionsInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

/**
 * 感兴趣科室页面
 */
public class MySubscriptionActivity extends Activity {
	private static final String TAG = "MySubscription";

	// 定义自定义的标题栏
	private TitleBar titleBar;
	private CustomProgressDialog dialog;
	private TextView subsTitle; // 项目标题
	private Button okBtn;
	private TableLayout attentionLL;
	private CheckBox cbSelectAll;
	private TextView tips;
	private WebMananger manager = null;
	private MySubscriptionPlatFormCallBack callback = null;
	/**
	 * Shared model: filled by parseDownMySubscriptionJson, edited in place by the checkbox
	 * listeners, and serialised by the upload. Each item is a map with "ItemName" and "Status"
	 * entries, where "1" means selected.
	 */
	private SubscriptionsInfo subt = new SubscriptionsInfo();
	/**
	 * One listener is shared by all item checkboxes; it finds the item through the checkbox's tag.
	 */
	private onCheckedListen checkedListen = new onCheckedListen();
	/**
	 * Checkboxes per table row; with 1, each item gets its own row.
	 */
	private final int COLUMN = 1; // 每行显示的checkbox数量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.i(TAG, "onCreate");
		// The flag is cleared once the screen starts loading, so the next launch skips this screen
		// even if the load or upload later fails.
		boolean isFirst = Util.isUserFirstLogin(ToolHelp.getInstance(this)
				.getUserInfo().getiUserID(), this);
		if (!isFirst) {
			subFinish();
		} else {
			setContentView(R.layout.mysubscription);
			initUI();
			init();
			Util.setUserFirstLogin(ToolHelp.getInstance(this).getUserInfo()
					.getiUserID(), false, MySubscriptionActivity.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog and stops the manager so neither outlives the activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (manager != null) {
			manager.stop();
			manager = null;
		}
		super.onDestroy();
	}

	/**
	 * 初始化布局
	 */
	private void initUI() {
		Log.i(TAG, "Enter initUI");
		dialog = new CustomProgressDialog(MySubscriptionActivity.this,
				R.style.loading_dialog);
		subsTitle = (TextView) findViewById(R.id.mysubscription_subtitle);// 项目标题
		okBtn = (Button) findViewById(R.id.mysubscription_btn_ok);
		attentionLL = (TableLayout) findViewById(R.id.mysubscription);// 感兴趣科室
		tips = (TextView) findViewById(R.id.mysubscription_tip);
		cbSelectAll = (CheckBox) findViewById(R.id.mysubscription_cb_selectall); // 全选
		okBtn.setOnClickListener(new onBtnClickListen());
		titleBar = (TitleBar) findViewById(R.id.mysubscription_titlebar);
		cbSelectAll.setOnClickListener(new onCheckBoxClickListen());
		if (titleBar != null) {
			titleBar.setButtonLeft(4, "", 0);
			titleBar.setButtonRight(4, "", 0);
			titleBar.setTextViewCenter(getString(R.string.mysubscription));
			Log.i(TAG, "Leave initUI");
		}
	}

	/**
	 * 初始化加载
	 */
	private void init() {
		Log.i(TAG, "Enter init");
		// Without a network it shows a prompt and returns, leaving manager null; the OK button
		// then calls init again.
		boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
		if (!Check_ActiveNetworkInfo) {
			Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
			return;
		}
		callback = new MySubscriptionPlatFormCallBack();
		// The manager is started before send, and replies arrive through callback.OnReceive.
		manager = new WebMananger(false, callback);
		manager.start();

		int userID = ToolHelp.getInstance(this).getUserInfo().getiUserID();
		long token = Tools.getToken(userID);
		String strWebAddress = ToolHelp.getInstance(this).getHospitalInfo()
				.getMobileSiteUrl();

		byte[] data = NethospitalUtil.buildDownMySubscriptionJson(userID);
		// The request body is built from the user ID, and the reply comes back to OnReceive with
		// funcCode 1411.
		manager.send(strWebAddress, token, -1, 10,
				1411, 0, data);
		Log.i(TAG, "Leave init");
	}

	/**
	 * 处理从平台下载回的订阅数据
	 */
	private void doGetSubscription(byte[] recvData) {
		Log.i(TAG, "Enter doGetSubscription");
		// The message targets uiHanle, so the views are touched only on its thread; arg1 is 0 on a
		// successful parse and -1 otherwise.
		Message message = uiHanle.obtainMessage();
		message.what = 1411;
		if (!NethospitalUtil.parseDownMySubscriptionJson(recvData, subt)) {
			message.arg1 = -1;
		} else {
			message.arg1 = 0;
		}
		message.sendToTarget();
		Log.i(TAG, "Enter doGetSubscription");
	}

	/**
	 * 处理主线程消息
	 */
	private Handler uiHanle = new Handler() {
		// Code 1411 is the result of the download parse and code 1412 the result of the upload;
		// any other code is ignored.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i(TAG, "handleMessage:" + msg.what + ",arg1:" + msg.arg1);
			switch (msg.what) {
			case 1411:
				if (msg.arg1 == 0) {
					// The layout is built first so that checkAllSelect can update cbSelectAll.
					initSubscriptionLayout();
					checkAllSelect(); // 如果所有关注科室都选中，则自动点上全选按钮
				} else {
					subFinish();
				}
				break;
			case 1412:
				// Dismisses the dialog shown by the OK button; a toast appears only on failure,
				// and the screen closes either way.
				dialog.dismiss();
				if (msg.arg1 == 0) {
					Logcat.i(TAG, "upload subscription ok");
				} else {

					Tools.DisplayToast(MySubscriptionActivity.this,
							getString(R.string.mysubscription_upload_fail),
							false);
				}
				subFinish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 平台回调函数，当收到平台发回来的数据后，会触发这类函数
	 */
	public class MySubscriptionPlatFormCallBack implements IPlatFormCallBack {

		/**
		 * Replies with any function code other than 1411 or 1412 are ignored.
		 */
		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			Log.i(TAG, "Enter OnReceive");
			if (1411 == funcCode) {
				doGetSubscription(recvData);
			} else if (1412 == funcCode) {
				doUploadSubscription(recvData);
			}
			Log.i(TAG, "Leave OnReceive");
		}

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {

		}

		@Override
		public void OnMessage() {
			
		}
	}

	/**
	 * 更新科室关注信息
	 */
	private void doUploadSubscription(byte[] recvData) {
		Log.i(TAG, "Enter doUploadSubscription");
		Message message = uiHanle.obtainMessage();
		message.what = 1412;
		int retCode = 0;
		// A return code of 0 counts as success and anything else as failure.
		retCode = NethospitalUtil.getVerification(recvData);
		if (retCode != 0) {
			message.arg1 = -1;
		} else {
			message.arg1 = 0;
		}
		message.sendToTarget();
		Log.i(TAG, "Leave doUploadSubscription");
	}

	/**
	 * Checks cbSelectAll only when every item's Status is "1"; a null or empty list leaves it
	 * untouched. For example, statuses "1","1","0" stop the loop at the third item and uncheck it.
	 * Each map needs a "Status" entry.
	 */
	private void checkAllSelect() {
		Log.i(TAG, "Enter checkAllSelect");
		List<Map<String, String>> atList = subt.getAtList();
		if (atList == null || atList.size() == 0) {
			Log.i(TAG, "Leave checkAllSelect null");
			return;
		}
		boolean bAllSelect = true;
		for (Map<String, String> map : atList) {
			if (!map.get("Status").equals("1")) {
				bAllSelect = false;
				break;
			}
		}
		if (bAllSelect) {
			cbSelectAll.setChecked(true);
		} else {
			cbSelectAll.setChecked(false);
		}
		Log.i(TAG, "Leave checkAllSelect");
	}

	/**
	 * 感兴趣科室加载
	 */
	private void initSubscriptionLayout() {
		Log.i(TAG, "Enter initSubscriptionLayout");
		List<Map<String, String>> atList = subt.getAtList();
		if (atList == null || atList.size() == 0) {
			Log.i(TAG, "Leave initSubscriptionLayout");
			subFinish();
			return;
		}
		// The select-all box is hidden on this screen while the tip is shown.
		cbSelectAll.setVisibility(View.GONE);
		tips.setVisibility(View.VISIBLE); // 感兴趣科室页面显示提示信息
		subsTitle.setText(subt.getTitle()); // 项目标题
		// mod is the number of items left over after full rows. For example, with COLUMN 3 and 7
		// items, mod is 1, two full rows hold indices 0–5, and a last row holds index 6. With
		// COLUMN 1, mod is always 0.
		int mod = atList.size() % COLUMN;
		int count = atList.size();
		TableLayout.LayoutParams layoutParam = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
		// Clears the old rows so that a rebuild from the select-all click replaces them instead of
		// adding to them.
		attentionLL.removeAllViews();
		if (count <= COLUMN) { // 当小于COLUMN时单独处理
			TableRow row = new TableRow(this);
			for (int n = 0; n < count; n++) {
				Map<String, String> tmp = atList.get(n);
				CheckBox cb = new CheckBox(this);
				String str = tmp.get("ItemName");
				cb.setText(str);
				cb.setTextColor(Color.BLACK);
				// The checked state is set before the listener is attached, so building the list
				// does not write back to subt.
				if (tmp.get("Status").equals("1")) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				cb.setOnCheckedChangeListener(checkedListen);
				// The tag stores the item's index in subt's list as a string, which
				// onCheckedListen parses back.
				cb.setTag(String.valueOf(n));
				row.addView(cb);
			}
			attentionLL.addView(row, layoutParam);
		} else {
			// The outer loop has no step of its own; the inner loop advances n once per checkbox.
			for (int n = 0; n < count - mod;) {
				TableRow row = new TableRow(this);
				for (int temp1 = 0; temp1 < COLUMN; temp1++, n++) {
					Map<String, String> tmp = atList.get(n);
					CheckBox cb = new CheckBox(this);
					String str = tmp.get("ItemName");
					cb.setText(str);
					cb.setTextColor(Color.BLACK);
					if (tmp.get("Status").equals("1")) {
						cb.setChecked(true);
					} else {
						cb.setChecked(false);
					}
					cb.setOnCheckedChangeListener(checkedListen);
					cb.setTag(String.valueOf(n));
					row.addView(cb);
				}
				attentionLL.addView(row, layoutParam);
			}
			if (mod != 0) {
				TableRow row = new TableRow(this);
				for (int n = count - mod; n < count; n++) {
					Map<String, String> tmp = atList.get(n);
					CheckBox cb = new CheckBox(this);
					String str = tmp.get("ItemName");
					cb.setText(str);
					cb.setTextColor(Color.BLACK);
					if (tmp.get("Status").equals("1")) {
						cb.setChecked(true);
					} else {
						cb.setChecked(false);
					}
					cb.setOnCheckedChangeListener(checkedListen);
					cb.setTag(String.valueOf(n));
					row.addView(cb);
				}
				attentionLL.addView(row, layoutParam);
			}
		}
		Log.i(TAG, "Leave initSubscriptionLayout");
	}

	/**
	 * Stops the manager, finishes, then starts NetHospitalMainActivity with CLEAR_TOP so that an
	 * existing instance is brought to the top instead of stacking a new one.
	 */
	private void subFinish() {
		Logcat.i(TAG, "Enter subFinish");
		if (manager != null) {
			manager.stop();
		}
		this.finish();
		Intent intent = new Intent(this, NetHospitalMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		Log.i(TAG, "Leave subFinish");
	}

	/**
	 * 上传数据的点击按钮
	 */
	private class onBtnClickListen implements View.OnClickListener {

		public void onClick(View v) {
			boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(MySubscriptionActivity.this);
			if (!Check_ActiveNetworkInfo) {
				Tools.isCheckoutNetwork(MySubscriptionActivity.this,
						Check_ActiveNetworkInfo);
				return;
			} else {
				if (manager == null) {
					// The first load never ran, so load the data before any upload.
					init();
					return;
				}
				// The dialog stays up until the 1412 reply reaches uiHanle.
				if (!isFinishing()) {
					dialog.show();
				}
				int userID = ToolHelp.getInstance(
						MySubscriptionActivity.this).getUserInfo().getiUserID();
				long token = Tools.getToken(userID);
				// Sends the current Status values held in subt, including edits made with the
				// checkboxes.
				byte[] sendData = NethospitalUtil.buildUploadMySubscriptionJson(
						userID, subt);

				// 发送数据给平台
				String strWebAddress = ToolHelp.getInstance(
						MySubscriptionActivity.this).getHospitalInfo()
						.getMobileSiteUrl();
				manager.send(strWebAddress, token, -1, 10,
						1412, 0,
						sendData);
			}
		}

	}

	/**
	 * 全选
	 */
	private class onCheckBoxClickListen implements View.OnClickListener {

		/**
		 * Writes the select-all state into every item's Status, then rebuilds the layout so the
		 * checkboxes show the new values.
		 */
		public void onClick(View arg0) {
			boolean isChecked = cbSelectAll.isChecked();
			List<Map<String, String>> list = subt.getAtList();
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> sub = list.get(i);
				if (isChecked) {
					sub.put("Status", "1");
				} else {
					sub.put("Status", "0");
				}
				list.set(i, sub);
			}
			initSubscriptionLayout();
		}

	}

	private class onCheckedListen implements CompoundButton.OnCheckedChangeListener {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			String str = "select:第 " + buttonView.getTag() + " check:"
					+ String.valueOf(isChecked);
			Logcat.i(TAG, str);

			// The tag is the decimal index set in initSubscriptionLayout, so it points back to the
			// matching map in subt.
			int index = Integer.valueOf((String) buttonView.getTag());
			List<Map<String, String>> list = subt.getAtList();
			Map<String, String> sub = list.get(index);
			if (isChecked) {
				sub.put("Status", "1");
			} else {
				sub.put("Status", "0");
			}
			list.set(index, sub);
			// Keeps the select-all box in step after each single change.
			checkAllSelect(); // 如果所有关注科室都选中，则自动点上全选按钮
		}

	}
	
}
