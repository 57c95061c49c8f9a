/*
 * Plain bean for one seek-doctor menu entry: its title, the address it opens and its icon file
 * name. The setters assign the capitalised fields directly, because the parameter names differ in
 * case.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

/**
 * 找医生功能项（AppSettings/JyFunList.xml）
 */
public class SeekDoctorSummary {

	// 中文标题
	private String SeekDoctorSummaryTitle;
	// 网页，以"//app"开头时为外部应用
	private String SeekDoctorUrl;
	// 图片名称
	private String iconame;

	public String getSeekDoctorSummaryTitle() {
		return SeekDoctorSummaryTitle;
	}

	public void setSeekDoctorSummaryTitle(String seekDoctorSummaryTitle) {
		SeekDoctorSummaryTitle = seekDoctorSummaryTitle;
	}

	public String getSeekDoctorUrl() {
		return SeekDoctorUrl;
	}

	public void setSeekDoctorUrl(String seekDoctorUrl) {
		SeekDoctorUrl = seekDoctorUrl;
	}

	public String getIconame() {
		return iconame;
	}

	public void setIconame(String iconame) {
		this.iconame = iconame;
	}
}
