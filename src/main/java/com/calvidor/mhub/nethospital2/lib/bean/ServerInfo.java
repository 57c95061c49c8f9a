/*
 * Serializable bean for one hospital's push service: hospital ID, service version, token, server
 * address, port and name, filled through setters after the no-argument constructor.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import java.io.Serializable;

/**
 * 医院的推送服务信息（mb_push_service_info表）
 */
public class ServerInfo implements Serializable {

	private static final long serialVersionUID = 1620478519412207745L;

	private int iHospitalID;
	private String WebVersion; // 服务版本号
	private String Token;
	private String IpAddress; // 推送服务地址
	/**
	 * An int that stays 0 until set; nothing here checks its range.
	 */
	private int Port;
	private String Servername;

	public ServerInfo() {
	}

	public int getiHospitalID() {
		return iHospitalID;
	}

	public void setiHospitalID(int iHospitalID) {
		this.iHospitalID = iHospitalID;
	}

	public String getWebVersion() {
		return WebVersion;
	}

	public void setWebVersion(String webVersion) {
		WebVersion = webVersion;
	}

	public String getToken() {
		return Token;
	}

	public void setToken(String token) {
		Token = token;
	}

	public String getIpAddress() {
		return IpAddress;
	}

	public void setIpAddress(String ipAddress) {
		IpAddress = ipAddress;
	}

	public int getPort() {
		return Port;
	}

	public void setPort(int port) {
		Port = port;
	}

	public String getServername() {
		return Servername;
	}

	public void setServername(String servername) {
		Servername = servername;
	}

	@Override
	public String toString() {
		// Token is left out of this text, so logging the object does not print it.
		return "ServerInfo [iHospitalID=" + iHospitalID + ", WebVersion=" + WebVersion + ", IpAddress="
				+ IpAddress + ", Port=" + Port + ", Servername=" + Servername + "]";
	}
}
