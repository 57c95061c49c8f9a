/*
 * Serializable bean of seven string fields describing something to share, each set and read
 * through a matching getter and setter. The setters take lowercase parameters and assign to the
 * capitalised fields.
 */
package com.calvidor.mhub.nethospital2.bean;

import java.io.Serializable;

/**
 * 分享的内容（网页通过JS传入）
 */
public class ShareContent implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible edits to the
	 * class.
	 */
	private static final long serialVersionUID = -3505786383563931322L;

	private String Title;
	private String Content;
	private String Url;
	private String ShareUrl;
	private String ShareImageUrl; // http开头为网络图片，否则为本地路径
	private String From;
	private String VerifyKey;

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public String getShareUrl() {
		return ShareUrl;
	}

	public void setShareUrl(String shareUrl) {
		ShareUrl = shareUrl;
	}

	public String getShareImageUrl() {
		return ShareImageUrl;
	}

	public void setShareImageUrl(String shareImageUrl) {
		ShareImageUrl = shareImageUrl;
	}

	public String getFrom() {
		return From;
	}

	public void setFrom(String from) {
		From = from;
	}

	public String getVerifyKey() {
		return VerifyKey;
	}

	public void setVerifyKey(String verifyKey) {
		VerifyKey = verifyKey;
	}
}
