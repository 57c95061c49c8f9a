/*
 * Plain holder filled through setters: day has only a setter, while the two text lines and the
 * message time are read back through getters.
 */
package com.calvidor.calendar;

/**
 * 日历中某一天显示的附加数据
 */
public class CalendarItemData {

	private int day;
	private String str1; // 第一行文字
	private String str2; // 第二行文字
	private String cArchiveTime; // str1对应的消息时间

	public void setDay(int day) {
		this.day = day;
	}

	public String getStr1() {
		return str1;
	}

	public void setStr1(String str1) {
		this.str1 = str1;
	}

	public String getStr2() {
		return str2;
	}

	public void setStr2(String str2) {
		this.str2 = str2;
	}

	public String getCArchiveTime() {
		return cArchiveTime;
	}

	public void setCArchiveTime(String cArchiveTime) {
		this.cArchiveTime = cArchiveTime;
	}
}
