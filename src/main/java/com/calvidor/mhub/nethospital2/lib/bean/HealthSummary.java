/*
 * Describes one health summary entry by its Chinese and English titles, a page URL and an icon
 * name, with no logic beyond getters and setters.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

public class HealthSummary {

	// 英文标题
	private String EHealthSummaryTitle;
	// 中文标题
	private String HealthSummaryTitle;

	// 网页
	private String HealthUrl;
	// 图片名称
	private String iconame;

	/**
	 * The parameter order differs from the field order: Chinese title, URL, English title, then
	 * icon name. All four are String, so a call with the arguments mixed up still compiles.
	 */
	public HealthSummary(String HealthSummaryTitle, String HealthUrl,String EHealthSummaryTitle, String iconame) {
		super();
		this.EHealthSummaryTitle = EHealthSummaryTitle;
		this.HealthSummaryTitle = HealthSummaryTitle;
		this.HealthUrl = HealthUrl;
		this.iconame = iconame;
	}

	public HealthSummary() {
		super();
	}

	public String getEHealthSummaryTitle() {
		return EHealthSummaryTitle;
	}

	public void setEHealthSummaryTitle(String eHealthSummaryTitle) {
		EHealthSummaryTitle = eHealthSummaryTitle;
	}
	public String getIconame() {
		return iconame;
	}

	public void setIconame(String iconame) {
		this.iconame = iconame;
	}
	public String getHealthSummaryTitle() {
		return HealthSummaryTitle;
	}

	public void setHealthSummaryTitle(String healthSummaryTitle) {
		HealthSummaryTitle = healthSummaryTitle;
	}

	public String getHealthUrl() {
		return HealthUrl;
	}

	public void setHealthUrl(String healthUrl) {
		HealthUrl = healthUrl;
	}

}
