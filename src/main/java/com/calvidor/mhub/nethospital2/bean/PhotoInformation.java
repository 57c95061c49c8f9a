/*
 * Serializable pair of a region name and its dialling code, with a toString that prints both
 * fields.
 */
package com.calvidor.mhub.nethospital2.bean;

import java.io.Serializable;

/**
 * 国家和地区的电话区号
 */
public class PhotoInformation implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible edits to the
	 * class.
	 */
	private static final long serialVersionUID = 7754169425366025163L;

	private String areaName; // 国家或地区名称
	private String areaNumber; // 区号，不含"+"

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getAreaNumber() {
		return areaNumber;
	}

	public void setAreaNumber(String areaNumber) {
		this.areaNumber = areaNumber;
	}

	@Override
	public String toString() {
		return "PhotoInformation [areaName=" + areaName + ", areaNumber=" + areaNumber + "]";
	}
}
