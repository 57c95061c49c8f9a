/*
 * Serializable bean for one function entry on the message home page, holding its display data and
 * the message types it groups; it has only plain getters and setters.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 消息主页的功能项（AppSettings/doctoradvise.xml）
 */
public class FunctionItem implements Serializable {

	private static final long serialVersionUID = -2871064129318716207L;

	private int id;
	private String name;
	private int type; // 0内置，1自定义
	private int openMode; // 打开方式，2为分组页面
	private String icon;
	private List<FunctionMsgTypes> msgTypes; // 包含的消息类型

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOpenMode() {
		return openMode;
	}

	public void setOpenMode(int openMode) {
		this.openMode = openMode;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this item.
	 */
	public List<FunctionMsgTypes> getMsgTypes() {
		return msgTypes;
	}

	public void setMsgTypes(List<FunctionMsgTypes> msgTypes) {
		this.msgTypes = msgTypes;
	}
}
