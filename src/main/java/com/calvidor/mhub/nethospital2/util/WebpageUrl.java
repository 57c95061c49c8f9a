/*
 * Holds two relative page paths, each ending in a fromapp query parameter; getValue returns the
 * path as stored, with no host.
 */
package com.calvidor.mhub.nethospital2.util;

/**
 * 网页地址
 */
public enum WebpageUrl {
	/**
	 * 我的远程就医列表
	 */
	SPASE_INTERROGATION_RECORDS("/Medical/NetWorkMedical/MyNetWorkMedicalList?fromapp"),
	
	/**
	 * 查看问诊记录
	 */
	SPASE_COMSULTATION_RECORDS("/Health/InteractiveMsg/ConsultRecordList?fromapp");
	
	
	
	private String value;

	private WebpageUrl(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
