/*
 * Serializable bean for the bound member, holding account, login flags, personal details, contact
 * data and hospital ID. It is built in one go through a 21-argument constructor. Afterwards most
 * fields can be changed by setters, but iUserID, strMemberAccount, Password and strSubSysID have
 * only getters and keep their constructed values.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 当前绑定的会员信息（tb_user表）
 */
public class UserInfo implements Serializable {

	/**
	 * Fixed stream version; changing this value makes UserInfo objects serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 4096254870377920131L;

	private String strXYSAccount; // 小言账号（绑定的手机号）
	private int iAutoLoad; // 是否自动登录
	private int iBind; // 是否已绑定
	private int iXYSToken;
	private int iUserID; // 会员ID
	private String strMemberAccount; // 会员账号
	private String Password;
	private String MemberName; // 会员姓名
	private int SexCode; // 1男，2女，3其他，0未设置
	private Date Birthday;
	private String strPidCode; // 身份证号
	private String strPhone; // 手机
	private String strEMail;
	private String strSubSysID;
	private String strEmergencyContact; // 紧急联系人
	private String strEmergencyPhone; // 紧急联系人电话
	private int iHospitalID;
	private String PicturePath; // 头像路径
	private String NickName;
	private String UserPhone; // 固定电话
	private String Address;

	/**
	 * Parameters follow the field order exactly. Many neighbours share a type (strPidCode,
	 * strPhone, strEMail and strSubSysID are all String), so a swapped argument still compiles and
	 * quietly fills the wrong field.
	 */
	public UserInfo(String strXYSAccount, int iAutoLoad, int iBind, int iXYSToken, int iUserID,
			String strMemberAccount, String password, String memberName, int sexCode, Date birthday,
			String strPidCode, String strPhone, String strEMail, String strSubSysID,
			String strEmergencyContact, String strEmergencyPhone, int iHospitalID,
			String picturePath, String nickName, String userPhone, String address) {
		this.strXYSAccount = strXYSAccount;
		this.iAutoLoad = iAutoLoad;
		this.iBind = iBind;
		this.iXYSToken = iXYSToken;
		this.iUserID = iUserID;
		this.strMemberAccount = strMemberAccount;
		// Fields whose names start with a capital letter are assigned without this., because the
		// parameter names differ in case.
		Password = password;
		MemberName = memberName;
		SexCode = sexCode;
		Birthday = birthday;
		this.strPidCode = strPidCode;
		this.strPhone = strPhone;
		this.strEMail = strEMail;
		this.strSubSysID = strSubSysID;
		this.strEmergencyContact = strEmergencyContact;
		this.strEmergencyPhone = strEmergencyPhone;
		this.iHospitalID = iHospitalID;
		PicturePath = picturePath;
		NickName = nickName;
		UserPhone = userPhone;
		Address = address;
	}

	public String getStrXYSAccount() {
		return strXYSAccount;
	}

	public void setStrXYSAccount(String strXYSAccount) {
		this.strXYSAccount = strXYSAccount;
	}

	public int getiAutoLoad() {
		return iAutoLoad;
	}

	public void setiAutoLoad(int iAutoLoad) {
		this.iAutoLoad = iAutoLoad;
	}

	public int getiBind() {
		return iBind;
	}

	public void setiBind(int iBind) {
		this.iBind = iBind;
	}

	public int getiXYSToken() {
		return iXYSToken;
	}

	public void setiXYSToken(int iXYSToken) {
		this.iXYSToken = iXYSToken;
	}

	/**
	 * There is no setter, so a different member ID needs a new UserInfo.
	 */
	public int getiUserID() {
		return iUserID;
	}

	public String getStrMemberAccount() {
		return strMemberAccount;
	}

	/**
	 * The password is held here as a plain String and returned as is.
	 */
	public String getPassword() {
		return Password;
	}

	public String getMemberName() {
		return MemberName;
	}

	public void setMemberName(String memberName) {
		MemberName = memberName;
	}

	/**
	 * Nothing here rejects codes outside those listed in the field comment.
	 */
	public int getSexCode() {
		return SexCode;
	}

	public void setSexCode(int sexCode) {
		SexCode = sexCode;
	}

	/**
	 * Returns the stored Date itself, not a copy, so a caller that changes it changes this
	 * member's birthday.
	 */
	public Date getBirthday() {
		return Birthday;
	}

	public void setBirthday(Date birthday) {
		Birthday = birthday;
	}

	public String getStrPidCode() {
		return strPidCode;
	}

	public void setStrPidCode(String strPidCode) {
		this.strPidCode = strPidCode;
	}

	public String getStrPhone() {
		return strPhone;
	}

	public void setStrPhone(String strPhone) {
		this.strPhone = strPhone;
	}

	public String getStrEMail() {
		return strEMail;
	}

	public void setStrEMail(String strEMail) {
		this.strEMail = strEMail;
	}

	public String getStrSubSysID() {
		return strSubSysID;
	}

	public String getStrEmergencyContact() {
		return strEmergencyContact;
	}

	public void setStrEmergencyContact(String strEmergencyContact) {
		this.strEmergencyContact = strEmergencyContact;
	}

	public String getStrEmergencyPhone() {
		return strEmergencyPhone;
	}

	public void setStrEmergencyPhone(String strEmergencyPhone) {
		this.strEmergencyPhone = strEmergencyPhone;
	}

	public int getiHospitalID() {
		return iHospitalID;
	}

	public void setiHospitalID(int iHospitalID) {
		this.iHospitalID = iHospitalID;
	}

	public String getPicturePath() {
		return PicturePath;
	}

	public void setPicturePath(String picturePath) {
		PicturePath = picturePath;
	}

	public String getNickName() {
		return NickName;
	}

	public void setNickName(String nickName) {
		NickName = nickName;
	}

	public String getUserPhone() {
		return UserPhone;
	}

	public void setUserPhone(String userPhone) {
		UserPhone = userPhone;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}
}
