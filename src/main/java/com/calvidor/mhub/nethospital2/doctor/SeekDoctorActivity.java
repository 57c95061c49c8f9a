/*
 * Shows the find-a-doctor menu as a list whose rows and click actions come from the same parsed
 * list. getData parses JyFunList.xml into listSeekDoctorSummary and builds icon and title rows, so
 * a click position indexes straight into that list. Items whose URL starts with "//app" go to
 * InstallMhub, which either hands saved login details to a separately installed package or offers
 * to download it; other items open WebviewActivity. Downloading runs through mhandler, which
 * receives UpgradeEntity objects in later messages. A receiver registered in onCreate and
 * unregistered in onDestroy rebuilds the list when the current hospital's identity zip finishes
 * downloading.
 */
package com.calvidor.mhub.nethospital2.doctor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.bean.MySimpleAdapter;
import com.calvidor.mhub.nethospital2.lib.bean.SeekDoctorSummary;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @Description: 找医生功能菜单
 */
public class SeekDoctorActivity extends Activity {
	/**
	 * Used both as the log tag and as the analytics page name in onResume and onPause, so the
	 * start and end calls refer to the same page.
	 */
	private static final String TAG = LogConsts.TAG_PREFIX + "SeekDoctorActivity";
	/**
	 * Request code for the MainTopRightDialog launch; onActivityResult acts only on this code, and
	 * only when the result is RESULT_OK.
	 */
	private static final int ATTENTION = 13;
	private ListView listseekdoctor;
	/**
	 * Set from msg.obj when mhandler handles message 103 or 104; case 104 reads the file path to
	 * install from it.
	 */
	private UpgradeEntity mHealthUpgradeEntity;
	/**
	 * Element i corresponds to list row i because getData builds rows in list order, and the click
	 * handler relies on that to index by position; null means parsing gave nothing, and clicks are
	 * then ignored.
	 */
	private List<SeekDoctorSummary> listSeekDoctorSummary = null;
	/**
	 * Written in onResume and read in onPause, giving the start and end of the visit interval that
	 * is recorded.
	 */
	private long visittime = 0; // 页面刚打开的时间
	
	/**
	 * Entity delivered with message 4097, then passed on to DownMhubApkProgram.
	 */
	private UpgradeEntity mHealthUpgradeInfo = null;
    private DoctorBroadCastReceiver seekDoctorBroadcase = null;
    private Button btn_seekdoctor_add=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication)this.getApplication()).addActivity(this);				
		setContentView(R.layout.page_seek_doctor);
		btn_seekdoctor_add=(Button) findViewById(R.id.btn_seekdoctor_add);
		// The add button needs both hospital info and user info before opening the dialog;
		// otherwise it only shows the login prompt toast, and the dialog's result comes back
		// through onActivityResult.
		btn_seekdoctor_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					if (ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo() != null
							&& ToolHelp.getInstance(SeekDoctorActivity.this).getUserInfo() != null) {							
							Intent intent = new Intent(SeekDoctorActivity.this, MainTopRightDialog.class);
							intent.putExtra("Myurl", "");
							SeekDoctorActivity.this.startActivityForResult(intent, ATTENTION);
					}
					else {
						Tools.DisplayToast(SeekDoctorActivity.this,getResources().getString(R.string.login_prompt_1), false);
						
					}
			}
		});
		// 注册广播
		seekDoctorBroadcase = new DoctorBroadCastReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("NetHospitalMainActivity.IdentityZip.DownOver");
		registerReceiver(seekDoctorBroadcase, myIntentFilter);
		listseekdoctor = (ListView) this.findViewById(R.id.list_seekdoctor);
        Logcat.i(TAG, "onCreate");

		// getData also refills listSeekDoctorSummary, and the keys "touxiang" and "title" must
		// match the keys put in getData; they map in order to the icon and title views of each
		// row.
		MySimpleAdapter adapter = new MySimpleAdapter(this,
				getData(), R.layout.page_seek_doctor_listitem, new String[] {
						"touxiang", "title" }, new int[] {
						R.id.seekdoctor_item_touxiang, R.id.seekdoctor_item_title });

		// 添加并且显示
		listseekdoctor.setAdapter(adapter);

		// 选项单击事件
		listseekdoctor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the clicked row position, used directly as the index into
				// listSeekDoctorSummary; this holds only while the adapter rows were built from
				// the current list.
				if (listSeekDoctorSummary != null) {
					if (ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo() != null 
							&& ToolHelp.getInstance(SeekDoctorActivity.this).getUserInfo() != null) {
						//跳转到移动支付或者在线预约
						if( listSeekDoctorSummary.get(arg2).getSeekDoctorUrl().startsWith("//app")) {
							InstallMhub(SeekDoctorActivity.this,arg2);
						}else {
							String url = NethospitalUtil.changeWebUri(
									ToolHelp.getInstance(SeekDoctorActivity.this)
											.getHospitalInfo().getMobileSiteUrl(),
											listSeekDoctorSummary.get(arg2).getSeekDoctorUrl());
							Logcat.i(TAG, "URL:" + url);
							// Titles that contain the around_me string and all other titles both
							// start WebviewActivity with the same "url" extra.
							if (listSeekDoctorSummary
									.get(arg2)
									.getSeekDoctorSummaryTitle()
									.indexOf(
											getResources().getString(
													R.string.around_me)) != -1) {
								Intent intent = new Intent(
										SeekDoctorActivity.this,
										WebviewActivity.class);
								intent.putExtra("url", url);
								startActivity(intent);
							} else {
								Intent intent = new Intent(
										SeekDoctorActivity.this,
										WebviewActivity.class);
								intent.putExtra("url", url);
								startActivity(intent);
							}
						}
					} else {
						Tools.DisplayToast(SeekDoctorActivity.this, getResources().getString(R.string.login_prompt_1), false);
					}
				}
			}
		});
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Outer switch on resultCode, inner switch on requestCode; any result other than
        // RESULT_OK, or any other request code, does nothing.
        switch (resultCode) {
        case RESULT_OK: {
            switch (requestCode) {
                case ATTENTION: {
                    // Takes the "url" extra returned by the dialog and opens it in
                    // WebviewActivity.
                    String url = data.getExtras().getString("url");
                    Intent intent = new Intent(SeekDoctorActivity.this,WebviewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    break;
                }
            }
        }
        }

    }

	@Override
	protected void onResume() {
		// visittime 页面刚打开的时间
		visittime = System.currentTimeMillis();
		Logger.i(TAG, "ItiemMessageActivity  onResume()开始时间" + visittime);
		super.onResume();
		// Analytics page start and session resume, matched by onPageEnd and onPause in onPause.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		Logger.i(TAG, "onPause()");

		// 获取离开的时间
		long currentTime = System.currentTimeMillis(); //离开时间点
		// With the screen on or off, the same call records the interval from visittime to
		// currentTime under the page title and the route "//app/MyHospital".
		if(Tools.isScreenOn(this)) {			
			Tools.pageRecondMethod(this,visittime, currentTime, getResources()
					.getString(R.string.seekdoctor_page_title), "//app/MyHospital");
		} else {                                            //如果是屏幕关屏时
			Logger.i(TAG,"屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
			Tools.pageRecondMethod(this,visittime, currentTime, getResources().getString(R.string.seekdoctor_page_title),
					"//app/MyHospital");
		}
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	/**
	 * Resolves JyFunList.xml under AppSettings, parses it into listSeekDoctorSummary, replacing
	 * the previous list, and returns one map per entry; if parsing returns null, the returned list
	 * is empty, so the view shows no rows and clicks are ignored.
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String xmlFilePath = NethospitalUtil.getParseXmlPath(this, "AppSettings",
				"JyFunList.xml");
		listSeekDoctorSummary = NethospitalUtil.getSeekDoctorXmlParse(this,
				xmlFilePath);
		if (listSeekDoctorSummary != null) {
			for (int i = 0; i < listSeekDoctorSummary.size(); i++) {
				HashMap<String, Object> pMap = new HashMap<String, Object>();
				pMap.put("touxiang", listSeekDoctorSummary.get(i).getIconame());
				pMap.put("title", listSeekDoctorSummary.get(i)
						.getSeekDoctorSummaryTitle());
				list.add(pMap);
			}
		}
		return list;
	}
	
	/**
	 * Checks whether a named companion package is installed, then copies the saved account,
	 * password, doctor URL and hospital name and ID to the clipboard as JSON. If the package is
	 * installed, it launches that package's loading activity with the same values as extras.
	 * Otherwise, when storage is available, it records the visit and shows the install dialog.
	 * ItemID is the clicked row position, so it indexes listSeekDoctorSummary.
	 */
	public void InstallMhub(Context context,int ItemID) {
		PackageManager mPM = context.getPackageManager();
        // Flag 0 lists basic info for every installed application; the loop stops at the first
        // package name that matches.
        List<ApplicationInfo> infos = mPM.getInstalledApplications(0);
        boolean bInstall = false;
        for (ApplicationInfo app : infos) {
            String pkgName = app.packageName;
            if(pkgName.equals("com.calvidor.mhub3")) {
                bInstall = true;
                break;
            }
        }
		// Without user info the method does nothing, although the click handler has already
		// checked this before calling.
		if(ToolHelp.getInstance(SeekDoctorActivity.this).getUserInfo()!=null){
			UserLoadRecordManager userLoadRecordMananger = new UserLoadRecordManager(SeekDoctorActivity.this);
			List<UserLoadInfo> listUserLoadInfo = userLoadRecordMananger.getUserLoadRecordForSave(ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo().getHospitalID());
			// No saved login record for the current hospital ends the method before the clipboard
			// write or any launch, so the click has no visible effect.
			if(listUserLoadInfo.size()==0){
					return;
			}
			String username = listUserLoadInfo.get(0).getAccount();
			String password = listUserLoadInfo.get(0).getPassWord();							    
			String doctorUrl  = ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo().getDoctorUrl();
			ClipboardManager cmb=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			// Any exception from put is only printed, and the clipboard then gets whatever keys
			// were added before it. Here startActivityName is always "measure", while the launch
			// intent below picks its own value.
			JSONObject jobject = new JSONObject();
			try {
                jobject.put("username", username);
                jobject.put("password", password);
                jobject.put("DoctorUrl",doctorUrl);
                jobject.put("falg", true);
                jobject.put("startActivityName", "measure");
                jobject.put("DoctorUrlName", ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo().getHospitalName());
                jobject.put("DoctorUrlID", ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo().getHospitalID());
			    
			} catch (Exception e) {
			    e.printStackTrace();
			}
			cmb.setText(jobject.toString());
			// The installed branch reads the login records a second time and launches only if they
			// are still non-empty.
			if (bInstall) {
                Intent mIntent = new Intent();
                 
                UserLoadRecordManager userLoadRecordMananger1 = new UserLoadRecordManager(SeekDoctorActivity.this);
                listUserLoadInfo = userLoadRecordMananger1.getUserLoadRecordForSave(ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo().getHospitalID());
                if(listUserLoadInfo.size()!=0) {
                        username = listUserLoadInfo.get(0).getAccount();
                        password = listUserLoadInfo.get(0).getPassWord();				
                        
                        mIntent.putExtra("username", username);
                        mIntent.putExtra("password", password);                             
                        doctorUrl  = ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo().getDoctorUrl();
                        mIntent.putExtra("falg", true);
                        mIntent.putExtra("DoctorUrl",doctorUrl);
                        mIntent.putExtra("DoctorUrlName", ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo().getHospitalName());
                        mIntent.putExtra("DoctorUrlID", ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo().getHospitalID());
                        // The item title is compared with the make_appointment and mobile_payment
                        // strings to choose startActivityName; any other title leaves that extra
                        // unset. Each match also records a zero-length visit, with start and end
                        // both taken at the current time, under its own route.
                        if(listSeekDoctorSummary.get(ItemID).getSeekDoctorSummaryTitle().equals(getString(com.calvidor.mhub.nethospital2.R.string.make_appointment))) {
                            mIntent.putExtra("startActivityName", "appointment");
                            String pageTitle = "预约挂号";
                            long visittime = System.currentTimeMillis();
                            Tools.pageRecondMethod(SeekDoctorActivity.this,visittime, System.currentTimeMillis(),pageTitle,"//app/appointment");
                        }
                        else if(listSeekDoctorSummary.get(ItemID).getSeekDoctorSummaryTitle().equals(getString(com.calvidor.mhub.nethospital2.R.string.mobile_payment))) {
                            mIntent.putExtra("startActivityName", "mobilepayment");
                            String pageTitle = "移动支付";
                            long visittime = System.currentTimeMillis();
                            Tools.pageRecondMethod(SeekDoctorActivity.this,visittime, System.currentTimeMillis(),pageTitle,"//app/mobilepayment");
                        }

                        // The first component is tried first; if startActivity throws, for example
                        // because that class does not exist, a second class name in the same
                        // package is tried, and a second failure is only logged.
                        ComponentName comp = new ComponentName("com.calvidor.mhub3", "com.calvidor.mhub3.LoadingActivity");
                        mIntent.setComponent(comp);
                        try {
                            startActivity(mIntent);       
                        }
                        catch (Exception e) {
                            Logcat.e(TAG, "can't start Activity:com.calvidor.mhub3.LoadingActivity");
                            ComponentName comp1 = new ComponentName("com.calvidor.mhub3", "com.calvidor.mhub.ui.main.LoadingActivity");
                            mIntent.setComponent(comp1);
                            try {
                                startActivity(mIntent);
                            }
                            catch (Exception e1) {
                                Logcat.e(TAG, "can't start Activity:com.calvidor.mhub.ui.main.LoadingActivity");                         
                            }
                        }                         
                }                         
            }
			else {
                // The install and download path runs only when Util.checkSDCard returns true;
                // otherwise a toast with the tips string is shown.
                if(Util.checkSDCard()) {
                    // Stays empty for titles other than the two checked ones, which makes
                    // showInstallMhubDiag keep the installation_tips_1 message.
                    String itemTitle = "";
                    if(listSeekDoctorSummary.get(ItemID).getSeekDoctorSummaryTitle().equals(getString(com.calvidor.mhub.nethospital2.R.string.make_appointment)))
                    {
                        itemTitle = getString(R.string.make_appointment);
                        long visittime = System.currentTimeMillis();
                        // Records the visit under the make_an_appointment string, which is a
                        // different resource from make_appointment used for the comparison.
                        Tools.pageRecondMethod(SeekDoctorActivity.this,visittime, System.currentTimeMillis(),getResources().getString(R.string.make_an_appointment),"//app/appointment");
                    }
                    else if(listSeekDoctorSummary.get(ItemID).getSeekDoctorSummaryTitle().equals(getString(com.calvidor.mhub.nethospital2.R.string.mobile_payment))) {
                        itemTitle = getString(R.string.mobile_payment);
                        long visittime = System.currentTimeMillis();
                        Tools.pageRecondMethod(SeekDoctorActivity.this,visittime, System.currentTimeMillis(),getResources().getString(R.string.mobile_payment),"//app/mobilepayment");
                    }
                   showInstallMhubDiag(SeekDoctorActivity.this,itemTitle); 
                }
                else {
                    Tools.DisplayToast(SeekDoctorActivity.this, getResources().getString(R.string.tips), false);
                }
            }
			
			
		}
	}
	
	/**
	 * Chooses the message from itemTitle: make_appointment gives installation_tips_2,
	 * mobile_payment gives installation_tips_3, anything else gives installation_tips_1. The
	 * positive button posts DOWN_MUHBAPK with the context as msg.obj to mhandler; any other button
	 * only closes the dialog.
	 */
	private void showInstallMhubDiag(final Context context,String itemTitle) {
        String message = getResources().getString(R.string.installation_tips_1);
        if(itemTitle.equals(getString(R.string.make_appointment)))
        {
            message = getResources().getString(R.string.installation_tips_2);
        }
        else if(itemTitle.equals(getString(R.string.mobile_payment))) {
            message = getResources().getString(R.string.installation_tips_3);
        }                 
        final DialogBox s = new DialogBox(this,0);
        s.setTitle(getResources().getString(R.string.prompt));
        s.setMessage(message);
        s.getClickedState(new DialogBox.OnStateListener() {
            @Override
            public void OnClick(String clickedButton) {
                // The button is identified by the exact string that DialogBox passes to OnClick.
                if (clickedButton.equals("PositiveButton"))// if意图为"确定"而来
                {
                    s.Close();
                    Message msg = Message.obtain();
                    msg.what = DOWN_MUHBAPK;
                    msg.obj = context;
                    mhandler.sendMessage(msg);
                } else // if意图为"取消"而来
                {
                    s.Close();
                }
            }
        });
        // 隐藏第二个按钮
        s.setBtnVisible(2, 8);
        s.show();
    }
	 
    /**
     * Message code for starting the download; it is handled by the same mhandler that receives the
     * codes below.
     */
    private static final int DOWN_MUHBAPK = 1;
    /**
     * Built with the no-argument Handler constructor while the activity is constructed on the main
     * thread, so handleMessage runs on that thread. This lets the cases update views and show
     * dialogs even when messages come from the worker thread started in DOWN_MUHBAPK.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
               
                case DOWN_MUHBAPK:
                {
                    // An empty project code shows the no_configuration toast and skips the
                    // download entirely.
                    if(ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo().getProjectCode().equals(""))
                    {
                        Toast.makeText(SeekDoctorActivity.this, getResources().getString(R.string.no_configuration), Toast.LENGTH_LONG).show();                            
                        break;
                    }
                    // Init gets fixed arguments, and then onLoading runs on a new thread with
                    // mhandler, so the UI thread is not blocked while it works.
                    UpdateManager.getInstance(SeekDoctorActivity.this).Init(10000, getResources().getString(R.string.pay_the_plugin), "1.0.0.1", 103);
                    new Thread() {
                     public void run() {
                         UpdateManager.getInstance(SeekDoctorActivity.this).onLoading(mhandler);
                     };
                    }.start();
                    break;
                }
                // Replaces the stored entity with the one in msg.obj and passes it to
                // SubUpgradeUtils.updateUpgradeInfo.
                case 103: {
                    if (mHealthUpgradeEntity != null) {
                        mHealthUpgradeEntity = null;
                    }
                    mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
                    SubUpgradeUtils.updateUpgradeInfo(SeekDoctorActivity.this,
                            mHealthUpgradeEntity);

                    break;
                }
                // Dismisses and clears the shared static dialog SubUpgradeUtils.dl if it is
                // showing, then installs the file at the entity's file path.
                case 104: {
                    if (mHealthUpgradeEntity != null) {
                        mHealthUpgradeEntity = null;
                    }
                    if (SubUpgradeUtils.dl != null) {
                        SubUpgradeUtils.dl.dismiss();
                        SubUpgradeUtils.dl = null;
                    }
                    mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
                    NethospitalUtil.installApp(SeekDoctorActivity.this, new File(
                            mHealthUpgradeEntity.getFilePath()));

                    break;
                }
                // Stores the entity from msg.obj and lets DownMhubApkProgram decide whether to
                // show the dialog, install, or download again.
                case 4097: {
                    
                    mHealthUpgradeInfo = (UpgradeEntity) msg.obj;
                    DownMhubApkProgram(mHealthUpgradeInfo);
                    
                    break;

                }
                case 4098: {
                    Tools.DisplayToast(SeekDoctorActivity.this,
                            getResources().getString(
                                    R.string.the_APK_not_found), true);

                    break;
                }

            }
        }

    };
    /**
     * A null entity is ignored. If the file size exceeds the downloaded size, for example 5000000
     * against 1200000, the download is incomplete and the upgrade dialog is shown. When the sizes
     * match, updateSystem is tried; if it returns false, the downloaded size is reset to 0 and the
     * file is fetched again through getUpgradeFile.
     */
    public void DownMhubApkProgram(UpgradeEntity entity) {

        if (entity != null) {
            if (entity.getFileSize() > entity
                    .getDownloadedSize()) {
                SubUpgradeUtils.showUpgradeDialog(SeekDoctorActivity.this,
                        new NetHospitalMainActivity.UpgradeAction(),
                        entity,
                        mhandler,
                        UpdateManager.getInstance(SeekDoctorActivity.this)); 
                        
            } else {
                boolean ret = UpdateManager.getInstance(SeekDoctorActivity.this)
                        .updateSystem(entity);
                if (ret == false) {
                    entity.setDownloadedSize(0L);
                    SubUpgradeUtils.getUpgradeFile(SeekDoctorActivity.this,
                            new NetHospitalMainActivity.UpgradeAction(),
                            entity,
                            mhandler,
                            UpdateManager.getInstance(SeekDoctorActivity.this));
                                           
                    
                }
            }
          
        }
    }
	
	
	 @Override
     protected void onDestroy() {
             Logcat.i(TAG, "onDestroy");
             
             // Unregisters the receiver registered in onCreate, so this must run once for each
             // registration.
             unregisterReceiver(seekDoctorBroadcase);
             super.onDestroy();
     }
	    
	
	  /**
	   * Rebuilds the list only for the identity-zip action, and only when the ListView exists,
	   * hospital info is present, and the HospitalID extra equals the current hospital's ID. If
	   * the extra is missing it reads as -1, which matches only a hospital ID of -1. Calling
	   * getData re-reads the XML and replaces listSeekDoctorSummary, so click positions stay
	   * aligned with the new rows.
	   */
	  class DoctorBroadCastReceiver extends BroadcastReceiver {
          @Override
          public void onReceive(Context context, Intent intent) {
              //收到广播后想做的事情  
              if(intent.getAction().equals  
                  	      ("NetHospitalMainActivity.IdentityZip.DownOver")){			
                  if(listseekdoctor != null) {
                      if (ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo() != null) {
                          if(intent.getIntExtra("HospitalID", -1)==ToolHelp.getInstance(SeekDoctorActivity.this).getHospitalInfo().getHospitalID()) {
                              MySimpleAdapter adapter = new MySimpleAdapter(SeekDoctorActivity.this,
                                      getData(), R.layout.page_seek_doctor_listitem, new String[] {
                                              "touxiang", "title" }, new int[] {
                                              R.id.seekdoctor_item_touxiang, R.id.seekdoctor_item_title });

                              // 添加并且显示
                              listseekdoctor.setAdapter(adapter);
                          }
                      }
                  }
              }
			           
          }
          
  }

}
