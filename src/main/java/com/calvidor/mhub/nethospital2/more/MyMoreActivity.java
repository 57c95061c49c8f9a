/*
 * Shows the "more" screen: a back button, a checkbox whose changes are only logged, a version
 * line, and entries for feedback, the usage guide, the contact page and app upgrade. A newer
 * version is detected by comparing the static NetHospitalMainActivity.NewVersion with the
 * installed version string, both for the version text and for the manual upgrade. An upgrade goes
 * through the shared UpdateManager held in upDateManger, which must be initialised before
 * NetHospitalUpdateProgram runs. Results come back as messages to mhandler, which downloads,
 * records progress or installs the package according to the message code.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.ViewPagerMainActivity;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.upgrade.Action;
import com.calvidor.mhub.nethospital2.lib.upgrade.IVirtualClickListener;
import com.calvidor.mhub.nethospital2.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class MyMoreActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Used both as the log tag and as the page name reported to MobclickAgent.
	 */
	private final String TAG = "MyMoreActivity";
	/**
	 * Relative path that changeWebUri joins onto the hospital's mobile site URL to build the
	 * contact page address.
	 */
	private static final String URL_CONTACT = "/Home/ContactUs";
	private Button btn_mymore_back = null;
	private CheckBox cb_showmessage = null;
	private TextView txtVersion;
	private TextView txtVerContext;
	/**
	 * Assigned in onClickUserVersion and in the CHECK_UPDAE_APP case; NetHospitalUpdateProgram and
	 * its install callback dereference it.
	 */
	private UpdateManager upDateManger = null;

	/**
	 * Entity delivered by a 4097 message and passed on for a background download.
	 */
	private UpgradeEntity pfUpgradeInfo = null;
	/**
	 * Entity from the most recent 103 or 104 message, replaced by each such message.
	 */
	private UpgradeEntity mUpgradeEntity;
	public static final int CHECK_UPDAE_APP = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((NetHospitalBaseApplication) getApplication()).addActivity(this);

		setContentView(R.layout.mymore);

		inintView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each start call here is matched by an end call in onPause, so page time is counted
		// between resume and pause.
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	/**
	 * Must run after setContentView, because findViewById searches the inflated layout;
	 * showVersion runs last because it writes into the two text views found here.
	 */
	private void inintView() {

		btn_mymore_back = (Button) findViewById(R.id.btn_mymore_back);
		btn_mymore_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MyMoreActivity.this.finish();
			}
		});

		cb_showmessage = (CheckBox) findViewById(R.id.cb_showmessage);
		cb_showmessage.setOnCheckedChangeListener(this);

		txtVersion = (TextView) findViewById(R.id.id_space_txtVersion);

		txtVerContext = (TextView) findViewById(R.id.id_space_txtVerContext);

		showVersion();
	}

	public void onClickUserFeedBack(View v) {

		Intent intent = new Intent(this, More_FeedBackActivity.class);
		startActivity(intent);
	}

	// 标记需要展示使用说明，并打开引导页
	public void onClickUser_Explain(View v) {

		// commit writes the flag synchronously, so "Explain" is already stored when
		// ViewPagerMainActivity starts.
		SharedPreferences preferences = getSharedPreferences(
				"guideData",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("Explain", true).commit();
		Intent intent = new Intent(this, ViewPagerMainActivity.class);
		startActivity(intent);
	}

	public void onClickUserConnect(View v) {
		Intent intent = new Intent(this, WebviewActivity.class);
		// The base URL comes from the hospital info held by ToolHelp, with URL_CONTACT added to
		// it; WebviewActivity receives it as the "url" extra.
		String url = NethospitalUtil.changeWebUri(ToolHelp.getInstance(this)
				.getHospitalInfo().getMobileSiteUrl(), URL_CONTACT);
		intent.putExtra("url", url);
		intent.putExtra("tabBg", 5);
		intent.addFlags(0x00400000);
		startActivity(intent);
	}

	public void onClickUserVersion(View v) {
		// An upgrade is offered only when NewVersion is non-empty and is newer than the installed
		// version. compareVersion compares the dot-separated parts numerically.
		// showVersion uses the same test, so keep the two in step.
		if (!(NetHospitalMainActivity.NewVersion).equals("")
				&& UpdateManager.compareVersion(NetHospitalMainActivity.NewVersion,
						getString(R.string.version)) > 0) {
			// Type 1 makes NetHospitalUpdateProgram show the upgrade dialog when the file is not
			// fully downloaded, or the install prompt when it is.
			UpgradeEntity mmUpgradeEntity = ((NetHospitalMainApplication) getApplication())
					.getPfUpgradeInfo();
			String strBusinessName = getString(R.string.NetHospotal);
			String strVersion = getString(R.string.version);
			// Init is called before NetHospitalUpdateProgram because the dialogs and the download
			// started from it use upDateManger.
			upDateManger = UpdateManager.getInstance(MyMoreActivity.this);
			upDateManger.Init(0,
					strBusinessName, strVersion,
					102);
			NetHospitalUpdateProgram(mmUpgradeEntity,
					1);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * Looper and handleMessage can touch views and show dialogs.
	 */
	private final Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 4097:

				// Type 0 starts the download without asking the user, unlike the manual path.
				pfUpgradeInfo = (UpgradeEntity) msg.obj;
				NetHospitalUpdateProgram(pfUpgradeInfo,
						0);

				break;

			case CHECK_UPDAE_APP :
				String strBusinessName = getString(R.string.NetHospotal);
				String strVersion = getString(R.string.version);
				upDateManger = UpdateManager.getInstance(MyMoreActivity.this);
				upDateManger.Init(3,
						strBusinessName, strVersion,
						102);
				// onLoading runs on a worker thread with mhandler as its target, keeping the
				// server check off the main thread.
				new Thread() {

					@Override
					public void run() {
						// 检测服务器是否有最新的版本
						upDateManger.onLoading(mhandler);
					}
				}.start();
				break;
			case 103 :
				if (mUpgradeEntity != null) {
					mUpgradeEntity = null;
				}
				mUpgradeEntity = (UpgradeEntity) msg.obj;
				//更新升级状态及下载路径
				SubUpgradeUtils.updateUpgradeInfo(MyMoreActivity.this,
						mUpgradeEntity);
				break;
			case 104 :
				//升级程序的安装
				if (mUpgradeEntity != null) {
					mUpgradeEntity = null;
				}
				// The static progress dialog is dismissed and cleared before installing, so later
				// code does not find a dismissed dialog still set.
				if (SubUpgradeUtils.dl != null) {
					SubUpgradeUtils.dl.dismiss();
					SubUpgradeUtils.dl = null;
				}
				mUpgradeEntity = (UpgradeEntity) msg.obj;
				// The entity from the 104 message supplies the path of the downloaded package to
				// install.
				NethospitalUtil.installApp(MyMoreActivity.this,
						new File(mUpgradeEntity.getFilePath()));
				break;
			default :
				break;
			}

		};
	};

	/**
	 * Does nothing for a null entity. If fileSize is greater than downloadedSize, the download is
	 * unfinished: type 0 downloads directly, type 1 shows a dialog, and any other type does
	 * nothing. Otherwise the user is asked to install. For example, fileSize 5000 with
	 * downloadedSize 3000 leads to a download, while 5000 with 5000 leads to the install prompt.
	 * Each branch first checks isFinishing, so nothing is shown for an activity that is closing.
	 */
	public void NetHospitalUpdateProgram(final UpgradeEntity upgradeInfo,
			final int iType) {

		if (upgradeInfo != null) {
			if (upgradeInfo.getFileSize() > upgradeInfo.getDownloadedSize()) {// 未下载完毕
				if (iType == 0) {// 后台更新、或者错误更新
					// 开启更新文件下载线程
					if (!isFinishing()) {
						SubUpgradeUtils.getUpgradeFile(MyMoreActivity.this,
								// 更新下载或者安装程序
								new UpgradeAction(), upgradeInfo, mhandler,
								upDateManger);
					}
				} else if (iType == 1) {// 手动更新
					if (!isFinishing()) {
						SubUpgradeUtils.showUpgradeDialog(
								MyMoreActivity.this, new UpgradeAction(),
								upgradeInfo, mhandler, upDateManger
								);
					}
				}
			} else {// 已下载完毕提示用户是否安装
				if (!isFinishing()) {
					SubUpgradeUtils
							.installAppDialogBox(MyMoreActivity.this,
									new IVirtualClickListener() {
										@Override
										public void onClick() {
											// If updateSystem returns false, downloadedSize is
											// reset to 0 so that the entity counts as not
											// downloaded, and the file is fetched again.
											boolean ret = upDateManger
													.updateSystem(upgradeInfo);
											if (!ret) {
												// 清除版本更新信息
												upgradeInfo
														.setDownloadedSize(0L);
												// 重新下载文件
												SubUpgradeUtils
														.getUpgradeFile(
																MyMoreActivity.this,
																// 更新下载或者安装程序
																new UpgradeAction(),
																upgradeInfo,
																mhandler,
																upDateManger);
											}
										}
									}, new IVirtualClickListener() {
										// Declining the install prompt does nothing.
										@Override
										public void onClick() {

										}
									});
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			Logcat.i(TAG, "显示锁屏显示消息弹框");
		} else {
			Logcat.i(TAG, "隐藏锁屏显示消息弹框");
		}

	}

	public static class UpgradeAction extends Action<Object> {

		@Override
		public void execute(Object param) {
			
		}
	}

	/**
	 * The first line reads as the label, a colon and the installed version. For example,
	 * NewVersion "2.3.0" against an installed "2.1.0" shows the newest version, while an empty
	 * NewVersion or a version that is not newer shows the default text.
	 */
	private void showVersion() { // 显示版本号
		String version = getString(R.string.more_page_item_two_title);
		version += ":" + getString(R.string.version);
		txtVersion.setText(version);
		if (!(NetHospitalMainActivity.NewVersion).equals("")
				&& UpdateManager.compareVersion(NetHospitalMainActivity.NewVersion,
						getString(R.string.version)) > 0)
			txtVerContext.setText("最新版本：" + NetHospitalMainActivity.NewVersion);
		else
			txtVerContext.setText(getString(R.string.more_page_item_two_context));
	}
}
