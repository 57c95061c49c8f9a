/*
 * Holds one reminder's type, time, title, details and setting as plain strings, filled either by
 * the five-argument constructor or by the setters. It implements Serializable, so instances can be
 * written out and read back as serialized objects with all five values.
 */
package com.calvidor.mhub.nethospital2.bean;

import java.io.Serializable;

public class AlarmBean implements Serializable {

	private String AlarmType;// 提醒类型
	private String AlarmTime;// 提醒时间
	private String AlarmTitle;// 标题
	private String AlarmDetails;// 详情
	private String AlarmSetting;// 设置

	public AlarmBean() {
		super();
	}

	public AlarmBean(String alarmType, String alarmTime, String alarmTitle, String alarmDetails, String alarmSetting) {
		super();
		AlarmType = alarmType;
		AlarmTime = alarmTime;
		AlarmTitle = alarmTitle;
		AlarmDetails = alarmDetails;
		AlarmSetting = alarmSetting;
	}

	/**
	 * Prints all five fields in declaration order; unset fields appear as the text null.
	 */
	@Override
	public String toString() {
		return "AlarmBean [AlarmType=" + AlarmType + ", AlarmTime=" + AlarmTime + ", AlarmTitle=" + AlarmTitle
				+ ", AlarmDetails=" + AlarmDetails + ", AlarmSetting=" + AlarmSetting + "]";
	}

	public String getAlarmType() {
		return AlarmType;
	}

	public void setAlarmType(String alarmType) {
		AlarmType = alarmType;
	}

	public String getAlarmTime() {
		return AlarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		AlarmTime = alarmTime;
	}

	public String getAlarmTitle() {
		return AlarmTitle;
	}

	public void setAlarmTitle(String alarmTitle) {
		AlarmTitle = alarmTitle;
	}

	public String getAlarmDetails() {
		return AlarmDetails;
	}

	public void setAlarmDetails(String alarmDetails) {
		AlarmDetails = alarmDetails;
	}

	public String getAlarmSetting() {
		return AlarmSetting;
	}

	public void setAlarmSetting(String alarmSetting) {
		AlarmSetting = alarmSetting;
	}

}
