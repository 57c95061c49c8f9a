/*
 * Holds one clock type record: an integer id, a name, an order and a parent id, plus a path string
 * and a boolean flag. The record is filled through either constructor or the setters, read back
 * through the getters, and toString prints every field. Nothing here checks the parent id against
 * the id or the path, so any tree built from parent ids must be kept consistent by callers.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import java.io.Serializable;

public class ClockTypeBean implements Serializable {
	
	private int CTypeID;
	private String CTypeName;
	private int CTypeOrder;
	private int CTypeParentID;
	private String CTypePath;
	/**
	 * Stays false unless the six-argument constructor or setUseFlag sets it, because the default
	 * and five-argument constructors never assign it.
	 */
	private boolean isUseFlag;
	public ClockTypeBean() {
		super();
	}
	public ClockTypeBean(int cTypeID, String cTypeName, int cTypeOrder,
			int cTypeParentID, String cTypePath) {
		super();
		CTypeID = cTypeID;
		CTypeName = cTypeName;
		CTypeOrder = cTypeOrder;
		CTypeParentID = cTypeParentID;
		CTypePath = cTypePath;
	}
	public ClockTypeBean(int cTypeID, String cTypeName, int cTypeOrder,
			int cTypeParentID, String cTypePath, boolean isUseFlag) {
		super();
		CTypeID = cTypeID;
		CTypeName = cTypeName;
		CTypeOrder = cTypeOrder;
		CTypeParentID = cTypeParentID;
		CTypePath = cTypePath;
		this.isUseFlag = isUseFlag;
	}
	@Override
	public String toString() {
		return "ClockTypeBean [CTypeID=" + CTypeID + ", CTypeName="
				+ CTypeName + ", CTypeOrder=" + CTypeOrder
				+ ", CTypeParentID=" + CTypeParentID + ", CTypePath="
				+ CTypePath + ", isUseFlag=" + isUseFlag + "]";
	}
	public int getCTypeID() {
		return CTypeID;
	}
	public void setCTypeID(int cTypeID) {
		CTypeID = cTypeID;
	}
	public String getCTypeName() {
		return CTypeName;
	}
	public void setCTypeName(String cTypeName) {
		CTypeName = cTypeName;
	}
	public int getCTypeOrder() {
		return CTypeOrder;
	}
	public void setCTypeOrder(int cTypeOrder) {
		CTypeOrder = cTypeOrder;
	}
	public int getCTypeParentID() {
		return CTypeParentID;
	}
	public void setCTypeParentID(int cTypeParentID) {
		CTypeParentID = cTypeParentID;
	}
	public String getCTypePath() {
		return CTypePath;
	}
	public void setCTypePath(String cTypePath) {
		CTypePath = cTypePath;
	}
	public boolean isUseFlag() {
		return isUseFlag;
	}
	/**
	 * Together with isUseFlag(), this setter forms a boolean bean property named useFlag, not
	 * isUseFlag.
	 */
	public void setUseFlag(boolean isUseFlag) {
		this.isUseFlag = isUseFlag;
	}
	
	
}
