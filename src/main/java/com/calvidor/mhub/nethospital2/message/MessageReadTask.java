/*
 * Tells the server that a message has been read. Each instance creates and starts its own
 * WebMananger with a private callback in the constructor. sendMessageRead, when the network is
 * available, builds a JSON packet of archive id, patient id and archive type and sends it with
 * function code 1433. Outcomes are only logged: OnReceive checks the server code on 1433 replies
 * and OnSend logs any error code other than 11111.
 */
package com.calvidor.mhub.nethospital2.message;

import android.content.Context;

import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReadTask {
	private final String TAG ="MessageReadTask"; 

	private PlatFormCallBack callback;
	private  Context mContext=null;
	private WebMananger manager=null;
	 
	
	/**
	 * The manager is started here, so it is running before the first sendMessageRead call.
	 */
	public MessageReadTask(Context context) {
		this.mContext=context;
		
		callback = new PlatFormCallBack();
		manager=new WebMananger(false, callback);
		manager.start();
	}
	
	/**
	 * 功能:  app 记录消息状态
	 * @return void
	 */
	public void sendMessageRead(long AchiveId,final int PaitentId,int ArchiveType){
		
		boolean Check_ActiveNetworkInfo=Tools.isNetworkAvailable(mContext);
		// When offline, only the network prompt is shown; the read state is not sent or retried.
		if (!Check_ActiveNetworkInfo) {
			Tools.isCheckoutNetwork(mContext, Check_ActiveNetworkInfo);
		}else{
		
				
				byte[] data =setPassWordBuildJsonParam(AchiveId,PaitentId,ArchiveType);
				// The token comes from the patient id argument, not from the stored user info.
				long token = Tools.getToken(PaitentId);
				// 获取康健云地址
				String strWebAddress = ToolHelp
						.getInstance(mContext)
						.getHospitalInfo().getMobileSiteUrl();
				// 发送数据
				manager.send(strWebAddress, token, -1,
						10,
						1433,
						0, data);
		}
	}
	
	/**
	 * 功能：组建返回数据包
	 * @return byte[]
	 */
	public byte[] setPassWordBuildJsonParam(long AchiveId,int PaitentId ,int ArchiveType) {
		// The keys are sent exactly as written, including the PaitentId spelling; a JSONException
		// makes the method return null.
		JSONObject jsonObj = new JSONObject();
		try {
			// 组建数据包

				jsonObj.put("ArchiveId", AchiveId);
				jsonObj.put("PaitentId", PaitentId);
				jsonObj.put("ArchiveType",ArchiveType);
				Logcat.i(TAG, "app 记录状态："+jsonObj.toString());

			return NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();

			return null;
		}
	}
	
	
	
	/**
	 * @ClassName: PlatFormCallBack
	 * @Description:回调接口
	 */
	private class PlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnMessage() {
			
		}

		/**
		 * 功能：接收后台返回数据
		 * @return void
		 */
		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			
			if (funcCode == 1433) {
				// getVerification returning 0 means the server accepted the read state; either
				// result is only logged.
				int errorCode = NethospitalUtil.getVerification(recvData);
				if (errorCode == 0) {
					Logger.i(TAG,errorCode+ "--app 记录消息状态成功");
				} else {
					Logger.i(TAG,errorCode+ "--app 记录消息状态失败");

				}
			}
		
		}

		/**
		 * 功能：返回回调
		 * @return void
		 */
		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {
			if (lErrorCode != 11111) {
				Logger.i(TAG,"--app 记录消息状态失败；接口异常");
			}
			}
		
	}

}
