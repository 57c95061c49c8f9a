/*
 * Plain bean pairing a message type's display title with its icon file name; both stay null until
 * the setters are called.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

/**
 * 消息类型的标题与图标（AppSettings/MessageTypeList.xml），按ArchiveType索引
 */
public class MessageTitle {

	private String title;
	private String iconame; // 图标文件名，如default_icon.png

	public MessageTitle() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIconame() {
		return iconame;
	}

	public void setIconame(String iconame) {
		this.iconame = iconame;
	}
}
