/*
 * Each constant carries a date pattern string, returned by getValue.
 */
package com.calvidor.calendar;

/**
 * 日期格式
 */
public enum DateStyle {

	MM_DD("MM-dd");

	private String value;

	private DateStyle(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
