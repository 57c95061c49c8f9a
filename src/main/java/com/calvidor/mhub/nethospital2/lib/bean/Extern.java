/*
 * Carries one external interface entry as seven strings: id, name, type, open mode, icon, message
 * types and a content URL. Instances start empty and are filled by the setters, or are filled at
 * once by the seven-argument constructor; toString prints all seven values.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import java.io.Serializable;

public class Extern implements Serializable{
	/**
	 * 外部接口实体类
	 */
	private static final long serialVersionUID = 3329507195023488599L;
	private String id;
	private String name;
	private String type;
	private String openmode;
	private String icon;
	/**
	 * Held as one unparsed string, and this class never splits it into separate types.
	 */
	private String msgtypes;
	private String conteturl; 

	public Extern(){}
	/**
	 * Arguments are taken in field order. Because all seven are String, swapping two of them still
	 * compiles, so callers must keep to this order.
	 */
	public Extern(String id, String name, String type, String openmode,
			String icon,String msgtypes,String conteturl) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
		this.openmode = openmode;
		this.icon = icon;
		this.msgtypes = msgtypes;
		this.conteturl = conteturl;
	}
	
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOpenmode() {
		return openmode;
	}

	public void setOpenmode(String openmode) {
		this.openmode = openmode;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getMsgtypes() {
		return msgtypes;
	}
	public void setMsgtypes(String msgtypes) {
		this.msgtypes = msgtypes;
	}
	
	public String getConteturl() {
		return conteturl;
	}
	public void setConteturl(String conteturl) {
		this.conteturl = conteturl;
	}
	@Override
	public String toString() {
		return "Extern [id=" + id + ", name=" + name + ", type=" + type
				+ ", openmode=" + openmode + ", icon=" + icon + ", msgtypes="
				+ msgtypes + ", conteturl=" + conteturl + "]";
	}
	

}
