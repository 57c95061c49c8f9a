/*
 * Bean for one page visit record. The constructor fills in user, hospital and phone from the
 * current session, and the caller sets URL, title, visit time and stay time.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import android.content.Context;

import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;

/**
 * 页面访问记录（上传停留时间，20006）
 */
public class PageMonitor {

	private int userId; // 用户ID
	private int hospitalID; // 医院ID
	private String phoneNumber; // 手机号
	private String url; // 访问的Url
	private String pagetitle; // 页面描述
	private long visittime; // 访问时间
	private long staytime; // 停留时间

	/**
	 * 用户、医院和手机号默认取当前登录的信息
	 */
	public PageMonitor(Context context) {
		// ToolHelp is obtained once and queried for each value; getUserInfo and getHospitalInfo
		// are each called twice, once to test and once to read.
		ToolHelp toolHelp = ToolHelp.getInstance(context);
		// Each part is checked separately: with no logged-in user userId stays 0, with no hospital
		// hospitalID stays 0, and the other fields are still filled.
		if (toolHelp.getUserInfo() != null) {
			userId = toolHelp.getUserInfo().getiUserID();
		}
		if (toolHelp.getHospitalInfo() != null) {
			hospitalID = toolHelp.getHospitalInfo().getHospitalID();
		}
		phoneNumber = toolHelp.getPhoneNum();
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getHospitalID() {
		return hospitalID;
	}

	public void setHospitalID(int hospitalID) {
		this.hospitalID = hospitalID;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPagetitle() {
		return pagetitle;
	}

	public void setPagetitle(String pagetitle) {
		this.pagetitle = pagetitle;
	}

	public long getVisittime() {
		return visittime;
	}

	public void setVisittime(long visittime) {
		this.visittime = visittime;
	}

	public long getStaytime() {
		return staytime;
	}

	public void setStaytime(long staytime) {
		this.staytime = staytime;
	}
}
