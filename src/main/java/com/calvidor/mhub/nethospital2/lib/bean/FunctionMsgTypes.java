/*
 * Pairs a message type string with an optional sub-type string. The only constructor needs both,
 * and isHaveSubType reports whether a sub-type was given.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import java.io.Serializable;

public class FunctionMsgTypes implements Serializable {
	/**
	 * 功能消息类型
	 */
	private static final long serialVersionUID = 2590661037187455544L;
	private String types;
	private String subTypes;
	public FunctionMsgTypes(String types,String subTypes){
		this.types = types;
		this.subTypes = subTypes;
	}
	public String getTypes() {
		return types;
	}
	public void setTypes(String types) {
		this.types = types;
	}
	public String getSubTypes() {
		return subTypes;
	}
	public void setSubTypes(String subTypes) {
		this.subTypes = subTypes;
	}
	/**
	 * Returns true only when subTypes is non-null and non-empty; a string of spaces still counts
	 * as present.
	 */
	public boolean isHaveSubType(){
		if(subTypes != null && !"".equals(subTypes)){
			return true;
		}else{
			return false;
		}
	}
}
