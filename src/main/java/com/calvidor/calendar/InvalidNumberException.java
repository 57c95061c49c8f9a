/*
 * Checked exception CalendarUtils throws for a year below 1900 or a month outside 1 to 12.
 */
package com.calvidor.calendar;

public class InvalidNumberException extends Exception {
	private static final long serialVersionUID = 7059932861307446944L;

	@Override
	public String toString() {
		return "输入的数字是非法的,年份必须大于1900，月份必须在1到12之间";
	}
}
