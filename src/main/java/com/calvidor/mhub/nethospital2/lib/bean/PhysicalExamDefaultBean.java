/*
 * Plain bean for one default menu entry read from an asset XML, with an id, a label, a drawable
 * name and a relative content address.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

/**
 * 体征测量、健康档案等默认菜单项（assets中的xml）
 */
public class PhysicalExamDefaultBean {

	private String id;
	private String name;
	private String icon; // drawable名称
	private String conteturl; // 相对MobileSiteUrl的地址

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getConteturl() {
		return conteturl;
	}

	public void setConteturl(String conteturl) {
		this.conteturl = conteturl;
	}

	@Override
	public String toString() {
		// Lists all four fields for logging; null fields print as null.
		return "PhysicalExamDefaultBean [id=" + id + ", name=" + name + ", icon=" + icon + ", conteturl="
				+ conteturl + "]";
	}
}
