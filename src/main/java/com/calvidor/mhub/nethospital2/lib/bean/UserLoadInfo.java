/*
 * Serializable bean for one login record: account, password, whether to keep the password,
 * hospital, login time and full name. It can be built empty and filled by setters, or filled at
 * once by the six-argument constructor.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户登录记录（tb_userloadrecord表）
 */
public class UserLoadInfo implements Serializable {

	private static final long serialVersionUID = -6460376447313093427L;

	private String Account; // 会员账号
	private String PassWord;
	private int iSave; // 0不保存密码，1保存密码
	private int iHospitalID;
	private Date LoadDate; // 登录时间
	private String FullName; // 会员姓名

	/**
	 * Leaves the strings and LoadDate null and both ints 0.
	 */
	public UserLoadInfo() {
	}

	public UserLoadInfo(String account, String passWord, int iSave, int iHospitalID, Date loadDate, String fullName) {
		Account = account;
		PassWord = passWord;
		this.iSave = iSave;
		this.iHospitalID = iHospitalID;
		LoadDate = loadDate;
		FullName = fullName;
	}

	public String getAccount() {
		return Account;
	}

	public void setAccount(String account) {
		Account = account;
	}

	public String getPassWord() {
		return PassWord;
	}

	public void setPassWord(String passWord) {
		PassWord = passWord;
	}

	public int getiSave() {
		return iSave;
	}

	public void setiSave(int iSave) {
		this.iSave = iSave;
	}

	public int getiHospitalID() {
		return iHospitalID;
	}

	public void setiHospitalID(int iHospitalID) {
		this.iHospitalID = iHospitalID;
	}

	/**
	 * Returns the stored Date itself, not a copy.
	 */
	public Date getLoadDate() {
		return LoadDate;
	}

	public void setLoadDate(Date loadDate) {
		LoadDate = loadDate;
	}

	public String getFullName() {
		return FullName;
	}

	public void setFullName(String fullName) {
		FullName = fullName;
	}

	@Override
	public String toString() {
		// Leaves PassWord out, so logging a record does not print the password; LoadDate uses
		// Date's default text form.
		return "UserLoadInfo [Account=" + Account + ", iSave=" + iSave + ", iHospitalID=" + iHospitalID
				+ ", LoadDate=" + LoadDate + ", FullName=" + FullName + "]";
	}
}
