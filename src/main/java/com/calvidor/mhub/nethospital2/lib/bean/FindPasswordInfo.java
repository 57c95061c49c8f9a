/*
 * Holds the result of a password recovery step: an integer error code with its message, plus the
 * account, mobile number and process key. It has only the implicit no-argument constructor, so
 * every field starts as 0 or null until a setter fills it.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import java.io.Serializable;

public class FindPasswordInfo implements Serializable {
	private int ErrorCode;
	private String ErrorMsg;
	private String Account;
	private String Mobile;
	private String ProcessKey;

	public int getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(int errorCode) {
		ErrorCode = errorCode;
	}

	public String getErrorMsg() {
		return ErrorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		ErrorMsg = errorMsg;
	}

	public String getAccount() {
		return Account;
	}

	public void setAccount(String account) {
		Account = account;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getProcessKey() {
		return ProcessKey;
	}

	public void setProcessKey(String processKey) {
		ProcessKey = processKey;
	}

	/**
	 * The printed text includes the account and mobile number as well as the error fields.
	 */
	@Override
	public String toString() {
		return "FindPasswordInfo [ErrorCode=" + ErrorCode + ", ErrorMsg="
				+ ErrorMsg + ", Account=" + Account + ", Mobile=" + Mobile
				+ ", ProcessKey=" + ProcessKey + "]";
	}

}
