package com.calvidor.mhub.nethospital2.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.calvidor.mhub.nethospital2.bean.NetHospitalMessageNotification;

/**
 * 远程就医消息管理类
 */
@SuppressLint("InlinedApi")
@TargetApi(11) 
public class NetHospitalMessageManager {

	 
	public static final String XML_NAME = "netHospitalMessage"; //xml名称
	
	private final static String KEY = "Message";  //关键字
	
	public static final String MSG_FRIEND = "msg_friend"; //好友信息
	public static final String MSG_PUSH = "msg_push";//推送信息
	
	/**
	 * 
	 * @Title: getKey
	 * @Description: 获取取数key
	 * @param @param hospitalID 机构ID
	 * @param @param patientID 用户ID
	 * @param @param msgType 消息类型
	 * @param @return
	 * @return String
	 * @throws
	 */
	private static String getKey(int hospitalID,int patientID,String msgType){
		// One stored JSON per hospital, patient and type, e.g. "3_12_Message_msg_push"; saving
		// again overwrites it.
		return hospitalID+"_"+patientID+"_"+KEY+"_"+msgType;
	}
	
	 /**
	     * 取离线消息
	     * @param context
	     * @param hospitalID
	     * @param patientID
	     * @param msgType
	     * @return
	     */
	    public static NetHospitalMessageNotification getMsgbean(Context context,int hospitalID,int patientID,String msgType) {
	        // MODE_MULTI_PROCESS makes this call pick up writes made by other processes.
	        SharedPreferences sharedPreferences = context.getSharedPreferences(XML_NAME, Context.MODE_MULTI_PROCESS);
	        String jsonStrings1 = sharedPreferences.getString(getKey(hospitalID, patientID, msgType), null);
	        // A missing entry passes a null string to the parser.
	        NetHospitalMessageNotification message = JSON.parseObject(jsonStrings1, NetHospitalMessageNotification.class);
	        return message;
	    }

	    /**
	     * 淘汰
	     * 取离线消息的json字符串
	     * @param context
	     * @param hospitalID
	     * @param patientID
	     * @param msgType
	     * @return
	     */
	    @Deprecated
	    public static String getMsgString(Context context,int hospitalID,int patientID,String msgType){
	    	 SharedPreferences sharedPreferences = context.getSharedPreferences(XML_NAME, Context.MODE_MULTI_PROCESS);
	         String msgStr = sharedPreferences.getString(getKey(hospitalID, patientID, msgType), null);
	         // Logs the raw stored JSON, shown as "null" when absent.
	         Log.i("获取到的JSON", msgStr+"   ：即将 返回的字符串");
			return msgStr;
	    }
	    
	    /**
	     * 保存离线消息
	     * @param context
	     * @param hospitalID
	     * @param patientID
	     * @param JsonMsg
	     * @param msgType
	     */
	    @TargetApi(11) 
	    public static void saveMessgeJsonString(Context context,int hospitalID,int patientID, String JsonMsg,String msgType) {

	        SharedPreferences sharedPreferences = context.getSharedPreferences(XML_NAME, Context.MODE_MULTI_PROCESS);
	        if (sharedPreferences != null) {
	            // commit() writes to disk before returning; its success flag is ignored.
	            sharedPreferences.edit().putString(getKey(hospitalID,patientID,msgType), JsonMsg).commit();
	        }
	    }
	    
	    /**
	     * 移除全部离线消息
	     * @param context
	     */
	    public static void removeMessage(Context context) {

	        SharedPreferences sharedPreferences = context.getSharedPreferences(XML_NAME, Context.MODE_MULTI_PROCESS);
	        // Clears every key in the file, for all hospitals, patients and message types.
	        sharedPreferences.edit().clear().commit();
	    }

	    /**
	     * 移除离线消息
	     * @param context
	     * @param hospitalID
	     * @param patientID
	     * @param msgType
	     */
	    public static void removeMessage(Context context,int hospitalID,int patientID,String msgType) {

	        SharedPreferences sharedPreferences = context.getSharedPreferences(XML_NAME, Context.MODE_MULTI_PROCESS);
	        sharedPreferences.edit().remove(getKey(hospitalID, patientID, msgType)).commit();
	    }
	
}
