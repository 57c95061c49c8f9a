/*
 * Bean holding a subscription project title and its list of selectable items.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 感兴趣的科室（1411下载，1412上传）
 */
public class SubscriptionsInfo {

	private String title; // 项目标题
	// 每项含"ItemName"与"Status"（"1"为已选）
	private List<Map<String, String>> atList = new ArrayList<Map<String, String>>();

	public SubscriptionsInfo() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Map<String, String>> getAtList() {
		return atList;
	}

	/**
	 * Replaces the list reference, so passing null here makes getAtList return null instead of the
	 * initial empty list.
	 */
	public void setAtList(List<Map<String, String>> atList) {
		this.atList = atList;
	}
}
