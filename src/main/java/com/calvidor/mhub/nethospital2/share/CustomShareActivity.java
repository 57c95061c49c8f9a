/*
 * Shows a bottom-anchored grid of share targets, hands the chosen content to ShareSDK for the
 * social platforms, and reports each share attempt to the hospital server. onCreate reads a
 * ShareContent from the launching intent, starts a WebMananger and builds the grid. A tap records
 * the platform name and click time, queues a report with function code 1430 through mHandler, and
 * starts the platform share. ShareSDK results come back through onComplete, onError and onCancel,
 * which post messages that mHandler turns into toasts and finish calls, while the server reply to
 * code 1430 is handled in OnReceive. A static flag on NetHospitalMainApplication is raised in
 * onCreate and cleared in onDestroy.
 */
package com.calvidor.mhub.nethospital2.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.CommonAdapter;
import com.calvidor.mhub.nethospital2.bean.ShareContent;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.util.TransferConstant;
import com.calvidor.mhub.nethospital2.util.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 自定义的供 分享 选择的   样式的 界面
 * 完成了分享目标平台的选择和集成ShareSDK的分享结果的回调，并上报分享信息
 * 
 */

public class CustomShareActivity extends Activity implements OnItemClickListener, PlatformActionListener {

	private final String TAG = "CustomShareActivity";
	
	/**
	 * Result codes carried in Message.arg1, which is the only field mHandler switches on: 1 for a
	 * completed share, 2 (written as a literal in onError and the handler) for an error, 3 for a
	 * cancel. MSG_ACTION_CCALLBACK goes into Message.what, which the handler does not read.
	 */
	private static final int MSG_TOAST = 1;
	private static final int MSG_ACTION_CCALLBACK = 2;
	private static final int MSG_CANCEL_NOTIFY = 3;

	/**
	 * Fallback link used as the share URL, the QQ-Zone title URL and the site URL whenever the
	 * content has no share URL of its own.
	 */
	private final String mUrl = "http://www.nethospital.example/";
	/**
	 * Drawable IDs, one per grid cell; a cell's index decides both its title in setView and its
	 * platform in onItemClick, so the order in initData must match those two switches.
	 */
	private List<Integer> data = null;
	
	private GridView griv;
	private CommonAdapter<Integer> commonAdapter;
	private WebMananger mananger = null;
	private String strWebAddress;		//网络地址
	private long token;
	private int userID;
	private ShareContent mShareContent = null;
	/**
	 * Set on each tap before the report or share starts, and read by mHandler and OnReceive; it is
	 * null until the first tap.
	 */
	private String mPlatformName;
	private String titleText;
	/**
	 * Click timestamp in milliseconds; mHandler subtracts it from the callback time to apply the
	 * 15 s and 30 s rules.
	 */
	private long time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Anchors the window to the bottom of the screen; the full-width, wrap-height size is
		// applied only after the content view is set.
		Window window = this.getWindow();
		LayoutParams lp = window.getAttributes();
		window.setAttributes(lp);
		window.setGravity(Gravity.BOTTOM);
		this.setContentView(R.layout.gridview_item);
		
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);	//宽是全部  高是自适应
		
		/* ShareSDK动作 start*/
		ShareSDK.initSDK(this);		
		ShareSDK.setConnTimeout(20000);			//授权到第三方分享平台的连接超时时长
		ShareSDK.setReadTimeout(20000);			//第三方返回数据的数据获取超时时长
		/* ShareSDK动作 end*/
		
		getShareData(); 	//从Intent中取出分享内容有关信息
		initNetWork();
		
		griv = (GridView)findViewById(R.id.id_share_grv);
		// initData must run after getShareData, because whether the sixth cell appears depends on
		// mShareContent.
		data = initData();
		
		commonAdapter = new CommonAdapter<Integer>(getApplicationContext(), data , R.layout.item_share_page) {
			
			@Override
			public void setView(ViewHolder holder, Integer item, int position) {
				holder.setImageResource(R.id.id_item_imageview, item);
				// titleText is a shared field, so it is reset for each cell; a position outside 0
				// to 5 would leave the title null.
				titleText = null;
				switch(position){
				case 0:
					titleText = getResources().getString(R.string.sinaweibo);
					break;
				case 1:
					titleText = getResources().getString(R.string.qq);
					break;
				case 2:
					titleText = getResources().getString(R.string.qzone);
					break;
				case 3:
					titleText = getResources().getString(R.string.wechat);
					break;
				case 4:
					titleText = getResources().getString(R.string.wechatmoments);
					break;
				case 5:
					titleText = getResources().getString(R.string.NetHospotal);
					break;
				}
				holder.setText(R.id.id_item_title_text, titleText);
			}
		};
		griv.setAdapter(commonAdapter);
		griv.setOnItemClickListener(this);	
		
		//记录该Activity是存在的
		NetHospitalMainApplication.shareActivityIsExistent = true;
	}

	/**
	 * 初始化网络
	 */
	private void initNetWork(){
		/* 初始化网络 start*/
		mananger = new WebMananger(false, new IPlatFormCallBack() {

			@Override
			public void OnReceive(int bizCode, int sendIndex, int funcCode,
					int subCmd, byte[] recvData) {
				// Only the reply to the share report is handled, matching the code 1430 sent in
				// uploadingShareData. A toast appears only for the in-app target "xyswlyy", since
				// other platforms get their result from the ShareSDK callbacks, yet the activity
				// finishes after any code-1430 reply, null or not.
				if(funcCode == 1430){
					/*返回数据中 ReturnMsg.ErrorMsg 表示上报结果*/
					
					if (recvData == null) {
						if(mPlatformName.equals("xyswlyy")){
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
						}
					} else {
						byte[] bytes = NethospitalUtil.getJavaBytes(recvData);
						if (bytes != null) {
							String json = new String(bytes);
							Log.i(TAG, "OnReceive：：" + json);
							// The reply JSON is expected to hold ReturnMsg.ErrorMsg; the value
							// "success" in any letter case counts as a completed report, anything
							// else as a failure.
							final String errorMsg = ((JSONObject) JSON.parse(json)).getJSONObject("ReturnMsg").getString("ErrorMsg");
							// The toast is posted to mHandler, which is created with the activity,
							// so it runs on that handler's thread.
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									if(mPlatformName.equals("xyswlyy"))
										if(errorMsg.equalsIgnoreCase("success"))
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.share_completed), Toast.LENGTH_SHORT).show();
										else
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					finish();
				}		
			}

			@Override
			public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {	}

			@Override
			public void OnMessage() {}
		});

		// The manager is started here and stopped in onDestroy. The site URL, user ID and token
		// read after it are the values every later report is sent with.
		mananger.start();
		strWebAddress = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
		userID = ToolHelp.getInstance(this).getUserInfo().getiUserID();
		token = Tools.getToken(userID);
	}
	
	/**
	 * Expects the launching intent to carry a bundle under TransferConstant.BUNDLE holding the
	 * ShareContent under TransferConstant.BEAN; the share methods later read mShareContent without
	 * a null check.
	 */
	private void getShareData(){
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra(TransferConstant.BUNDLE.getValue());
		mShareContent = (ShareContent) bundle.getSerializable(TransferConstant.BEAN.getValue());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking starts under TAG here and ends in onPause, so each visible period is
		// reported once.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	
	private List<Integer> initData(){
		List<Integer> mList = new ArrayList<Integer>();
		mList.add(R.drawable.logo_sinaweibo);
		mList.add(R.drawable.logo_qq);
		mList.add(R.drawable.logo_qzone);
		mList.add(R.drawable.logo_wechat);
		mList.add(R.drawable.logo_wechatmoments);
		
		// The sixth, in-app cell is added when the content names a source other than "xyswlyy" or
		// names no source at all; it is left out when mShareContent is null or its source is
		// "xyswlyy". For example, a source of "news" gives six cells, while "xyswlyy" gives five.
		if((mShareContent != null) && !TextUtils.isEmpty(mShareContent.getFrom()) && !mShareContent.getFrom().equals("xyswlyy")){
			mList.add(R.drawable.ic_calvidor_logo_share_default);
		}else if((mShareContent != null) && TextUtils.isEmpty(mShareContent.getFrom())){
			mList.add(R.drawable.ic_calvidor_logo_share_default);
		}
		
		return mList;
	}

	/**
	 * Closes the picker; nothing is shared or reported.
	 */
	public void btnOnClick (View view){     
        this.finish();
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click time starts the windows that mHandler measures when ShareSDK reports back.
		time = System.currentTimeMillis();
		switch (position) {
		case 0:
			mPlatformName = SinaWeibo.NAME;
			// The report is queued first, 100 ms delayed, and the share call follows at once, so a
			// report is sent whether or not the share later succeeds.
			uploadingShareData(mPlatformName, mShareContent);
			shareSinaWeibo(mShareContent);
			break;
		case 1:
			mPlatformName = QQ.NAME;
			uploadingShareData(mPlatformName, mShareContent);
			shareQQ(mShareContent);
			break;
		case 2:
			mPlatformName = QZone.NAME;
			uploadingShareData(mPlatformName, mShareContent);
			shareQZone(mShareContent);
			break;
		case 3:// "微信好友";
			mPlatformName = Wechat.NAME;
			uploadingShareData(Wechat.NAME, mShareContent);
			shareWeiXin(mShareContent);
			break;
		case 4:// "微信朋友圈";
			mPlatformName = WechatMoments.NAME;
			uploadingShareData(WechatMoments.NAME, mShareContent);
			shareWechatMoments(mShareContent);
			break;
		case 5:
			// The in-app target makes no ShareSDK call: only the report is sent, and the outcome
			// toast and finish come from OnReceive.
			mPlatformName = "xyswlyy";
			uploadingShareData(mPlatformName, mShareContent);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.sharing), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 微信好友 的分享 
	 * @param shareContent 
	 */
	private void shareWeiXin(ShareContent shareContent){
		
		Platform.ShareParams sp = new Platform.ShareParams();
		if(TextUtils.isEmpty(shareContent.getTitle())){
			sp.setTitle(getResources().getString(R.string.NetHospotal));
		}else{
			sp.setTitle(shareContent.getTitle());
		}
		
		// The text is passed unchanged, empty or not; unlike the moments share there is no
		// fallback here.
		sp.setText(shareContent.getContent());			//消息内容
		
		// An image value starting with "http" is passed as a remote URL and any other non-empty
		// value as a local file path; an empty value shares no image. The other share methods
		// follow the same rule.
		if(!TextUtils.isEmpty(shareContent.getShareImageUrl())){
			if(shareContent.getShareImageUrl().startsWith("http"))
				sp.setImageUrl(shareContent.getShareImageUrl());
			else
				sp.setImagePath(shareContent.getShareImageUrl());
		}
		
		sp.setShareType(4);								//分享文件类型 
		
		// Without a share URL, the fixed mUrl link is used.
		if(TextUtils.isEmpty(shareContent.getShareUrl()))
			sp.setUrl(mUrl);
		else
			sp.setUrl(shareContent.getShareUrl());
			
		Platform weixin = ShareSDK.getPlatform(this, Wechat.NAME);
		//isClientValid 判断是否有安装该客户端，如果方法调用时返回true，说明安装该客户端，
		//否则就是未安装。对于一些可以通过网页实现分享功能的平台，该方法始终返回true。
		weixin.isClientValid();
		// The activity is the listener, so the result reaches onComplete, onError or onCancel.
		weixin.setPlatformActionListener(this);
		weixin.share(sp);
		
	}
	
	/**
	 * 微信朋友圈 的分享 
	 * @param shareContent   
	 */
	private void shareWechatMoments(ShareContent shareContent){
		Platform.ShareParams sp = new Platform.ShareParams();
		if(TextUtils.isEmpty(shareContent.getTitle())){
			sp.setTitle(getResources().getString(R.string.NetHospotal));
		}else{
			sp.setTitle(shareContent.getTitle());
		}
		
		// Empty text falls back to the app name string, as the title does.
		if(TextUtils.isEmpty(shareContent.getContent()))
			sp.setText(getResources().getString(R.string.NetHospotal));
		else
			sp.setText(shareContent.getContent());
		
		if(TextUtils.isEmpty(shareContent.getShareUrl()))
			sp.setUrl(mUrl);
		else
			sp.setUrl(shareContent.getShareUrl());
			
		
		if(!TextUtils.isEmpty(shareContent.getShareImageUrl())){
			if(shareContent.getShareImageUrl().startsWith("http"))
				sp.setImageUrl(shareContent.getShareImageUrl());
			else
				sp.setImagePath(shareContent.getShareImageUrl());
		}
		
		if(TextUtils.isEmpty(shareContent.getShareUrl()))
			sp.setUrl(mUrl);
		else
			sp.setUrl(shareContent.getShareUrl());
		
		sp.setShareType(4);							//分享文件类型 
		
		Platform weixin = ShareSDK.getPlatform(this, WechatMoments.NAME);
		//isClientValid 判断是否有安装该客户端，如果方法调用时返回true，说明安装该客户端，
		//否则就是未安装。对于一些可以通过网页实现分享功能的平台，该方法始终返回true。
		weixin.isClientValid();
		weixin.setPlatformActionListener(this);
		weixin.share(sp);
	}
	
	
	/**
	 * 新浪微博 的分享 
	 * 区分是有标题的   还是只有内容的
	 * @param shareContent
	 */
	private void shareSinaWeibo(ShareContent shareContent){
		Platform.ShareParams sp = new Platform.ShareParams();
		String shareString = "";
		
		if(!TextUtils.isEmpty(shareContent.getTitle())){
			// Title, content and link are joined with no separator. For example, title "A",
			// content "B" and URL "u" give "【A】Bu"; a missing content or URL is left out. Without a
			// title, only the content is used and the link is dropped.
			shareString = "【"+shareContent.getTitle()+"】"+ (shareContent.getContent() == null ? "" : shareContent.getContent())
					+ (shareContent.getShareUrl() == null ? "" : shareContent.getShareUrl());
		}else{
			shareString = shareContent.getContent();
		}
		
		// With no title and no content, only the app name string is sent as text, and no ext info
		// is set.
		if(TextUtils.isEmpty(shareString)){
			sp.setText(getResources().getString(R.string.NetHospotal));		//分享的文件内容
		}else{
			sp.setExtInfo(shareString);			
			sp.setText(shareString);
		}
		
		if(!TextUtils.isEmpty(shareContent.getShareImageUrl())){
			if(shareContent.getShareImageUrl().startsWith("http"))
				sp.setImageUrl(shareContent.getShareImageUrl());
			else
				sp.setImagePath(shareContent.getShareImageUrl());
		}
		
		Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		sinaWeibo.setPlatformActionListener(this);
		sinaWeibo.share(sp);
		
	}
	
	/**
	 * QQ 的分享 
	 * @param shareContent
	 */
	private void shareQQ(ShareContent shareContent){
		Platform.ShareParams sp = new Platform.ShareParams();
		// Title and text go through unchanged, so an empty title or content is sent as is; the
		// title link is set only when a share URL exists, with no mUrl fallback.
		sp.setTitle(shareContent.getTitle());
		
		if(!TextUtils.isEmpty(shareContent.getShareUrl()))
			sp.setTitleUrl(shareContent.getShareUrl());
		
		sp.setText(shareContent.getContent());

		if(!TextUtils.isEmpty(shareContent.getShareImageUrl())){
			if(shareContent.getShareImageUrl().startsWith("http"))
				sp.setImageUrl(shareContent.getShareImageUrl());
			else
				sp.setImagePath(shareContent.getShareImageUrl());
		}

		Platform qq = ShareSDK.getPlatform(QQ.NAME);
		//isClientValid 判断是否有安装该客户端，如果方法调用时返回true，说明安装该客户端，
		//否则就是未安装。对于一些可以通过网页实现分享功能的平台，该方法始终返回true。
		qq.isClientValid();
		qq.setPlatformActionListener(this);
		qq.share(sp);
	}
	
	/**
	 * QQ 的空间分享功能
	 * @param shareContent
	 */
	private void shareQZone(ShareContent shareContent){
		Platform.ShareParams sp = new Platform.ShareParams();
		
		// Every text field here has a default: title and text fall back to the app name and the
		// title URL to mUrl, while the site name and site URL are always the app name and mUrl.
		if(TextUtils.isEmpty(shareContent.getTitle()))
			sp.setTitle(getResources().getString(R.string.NetHospotal));
		else
			sp.setTitle(shareContent.getTitle());
		
		if(TextUtils.isEmpty(shareContent.getShareUrl()))
			sp.setTitleUrl(mUrl);
		else
			sp.setTitleUrl(shareContent.getShareUrl());			//转链接采用此方法
		
		if(TextUtils.isEmpty(shareContent.getContent()))
			sp.setText(getResources().getString(R.string.NetHospotal));
		else
			sp.setText(shareContent.getContent());
		
		if(!TextUtils.isEmpty(shareContent.getShareImageUrl())){
			if(shareContent.getShareImageUrl().startsWith("http"))
				sp.setImageUrl(shareContent.getShareImageUrl());
			else
				sp.setImagePath(shareContent.getShareImageUrl());
		}
		
		sp.setSite(getResources().getString(R.string.NetHospotal));			//分享应用
		sp.setSiteUrl(mUrl);													//分享网址
		
		Platform qzone = ShareSDK.getPlatform(QZone.NAME);
		qzone.setPlatformActionListener(this);	//设置分享事件回调
		qzone.share(sp);
	}

	/**
	 *  获取相应的JSON数据  BYTE数组
	 * @param platformName		分会的目标平台名字
	 * @param shareContent	分享内容
	 * @return
	 */
	private byte[] getJSONData(String platformName, ShareContent shareContent){
		// The report carries the logged-in user's ID, the content's title, body, its own Url field
		// (separate from the share link given to the platforms), its verify key, and the target
		// platform name.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("PatientId", ToolHelp.getInstance(getApplicationContext()).getUserInfo().getiUserID());
		jsonObject.put("Title", shareContent.getTitle());
		jsonObject.put("Content", shareContent.getContent());
		jsonObject.put("Url", shareContent.getUrl());
		jsonObject.put("VerifyKey", shareContent.getVerifyKey());
		jsonObject.put("ShareTo", platformName);
					
		// The JSON text is encoded with the platform default charset and then passed through
		// NethospitalUtil.getRequestBytesForJava before sending.
		byte[] bytes = jsonObject.toString().getBytes();
		bytes = NethospitalUtil.getRequestBytesForJava(bytes);
		return bytes;
	}
	
	/**
	 * 上报分享信息
	 * @param platformName 分会的目标平台名字
	 * @param shareContent 分享内容与服务器交互的一切内容
	 */
	private void uploadingShareData(final String platformName, final ShareContent shareContent){
		// The report runs 100 ms later on mHandler, after the tap handler has returned; the
		// function code 1430 here is the one OnReceive filters on.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				byte[] bytes = getJSONData(platformName, shareContent);
				mananger.send(strWebAddress, token, -1, 10, 1430, 0, bytes);
			}
		}, 100);
	}
	
	/* ShareSDK 分享完成之后的接口回调  RE start*/	
	@Override
	public void onCancel(Platform platform, int action) {
		// Each ShareSDK callback only packs a message for mHandler, which decides by arg1; the
		// platform goes into obj, but the handler does not read it.
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = MSG_CANCEL_NOTIFY;
		msg.arg2 = action;
		msg.obj = platform;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = MSG_TOAST;
		msg.arg2 = action;
		msg.obj = platform;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// The error is printed, and the Throwable rather than the platform goes into obj; arg1 set
		// to 2 selects the failure branch.
		t.printStackTrace();
		
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = t;
		mHandler.sendMessage(msg);
		
	}
	/* ShareSDK 分享完成之后的接口回调  RE end*/
	
	/*弹出分享结果 start */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.arg1){
				case MSG_TOAST:
					// After a successful share, Weibo only shows the toast and leaves the picker
					// open. Other platforms also close it, but only if the activity is still
					// flagged live and more than 15000 ms have passed since the tap; for example,
					// a callback 20 s after the tap closes it, one after 5 s does not.
					if(mPlatformName.equals(SinaWeibo.NAME))
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.share_completed), Toast.LENGTH_SHORT).show();
					else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.share_completed), Toast.LENGTH_SHORT).show();
						System.out.println("分享回调成功------------");
						if(NetHospitalMainApplication.shareActivityIsExistent && (System.currentTimeMillis() - time) > 15000L)
							finish();
					}
					break;
				case 2:
					// 失败
					String text = null;
					// Chooses between two failure strings by comparing mPlatformName with the
					// wechat, wechatmoments and sinaweibo resource strings: share_failed when it
					// matches none of them, share_fail otherwise. The activity closes in both
					// cases.
					if (!mPlatformName.equals(getResources().getString(R.string.wechat)) && !mPlatformName.equals(getResources().getString(R.string.wechatmoments)) && !mPlatformName.equals(getResources().getString(R.string.sinaweibo))) {
						text =  getResources().getString(R.string.share_failed);
					} else {
						text = getResources().getString(R.string.share_fail);
					}
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
					finish();
					break;
				case 3:
					// 取消
					if(NetHospitalMainApplication.shareActivityIsExistent && (System.currentTimeMillis() - time) < 30000L){
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.share_canceled), Toast.LENGTH_LONG).show();
						finish();
					}else
						if(NetHospitalMainApplication.shareActivityIsExistent)
							finish();
			}
		}
	};
	/*弹出分享结果 end */
	
	@Override
	protected void onDestroy() {
		// Stopping the manager ends report handling, and clearing the flag afterwards makes the
		// complete and cancel branches of mHandler skip finish.
		if (mananger != null) {
			mananger.stop();
		}
		super.onDestroy();
		NetHospitalMainApplication.shareActivityIsExistent = false;
	}
	
}
