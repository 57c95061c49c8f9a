/*
 * Carries a message notification's content text and two URL strings. The field, the getter and the
 * setter for each value all carry the same @JSONField name, so fastjson reads and writes the
 * capitalized keys Content, Url and ViewUrl whether it goes through fields or through accessors.
 */
package com.calvidor.mhub.nethospital2.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class NetHospitalMessageNotification implements Serializable {
	/**
	 * A fixed serial id keeps serialized instances readable as long as the class stays compatible.
	 */
	private static final long serialVersionUID = 2239546636721924624L;

	@JSONField(name = "Content")
	private String Content;

	@JSONField(name = "Url")
	private String Url;

	@JSONField(name = "ViewUrl")
	private String ViewUrl;

	public NetHospitalMessageNotification() {
		super();
	}

	public NetHospitalMessageNotification(String content, String url, String viewUrl) {
		super();
		Content = content;
		Url = url;
		ViewUrl = viewUrl;
	}

	@JSONField(name = "Content")
	public String getContent() {
		return Content;
	}

	@JSONField(name = "Content")
	public void setContent(String content) {
		Content = content;
	}

	@JSONField(name = "Url")
	public String getUrl() {
		return Url;
	}

	@JSONField(name = "Url")
	public void setUrl(String url) {
		Url = url;
	}

	@JSONField(name = "ViewUrl")
	public String getViewUrl() {
		return ViewUrl;
	}

	@JSONField(name = "ViewUrl")
	public void setViewUrl(String viewUrl) {
		ViewUrl = viewUrl;
	}

	@Override
	public String toString() {
		return "NetHospitalMessageNotification [Content=" + Content + ", Url=" + Url + ", ViewUrl=" + ViewUrl + "]";
	}

}
