/*
 * Maps one JSON record of nineteen string values onto Java fields through fastjson's @JSONField
 * names, with keys such as RALogID, RATitle, DrID, OrgID and Articleid. These names keep the
 * capitalized spellings instead of bean-style lowercase property names. Every value, including the
 * times, the display order and the flag fields, is kept as an unparsed String, so callers do any
 * conversion. Instances are built either empty and filled through the annotated setters, or all at
 * once by the nineteen-argument constructor in field order.
 */
package com.calvidor.mhub.nethospital2.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class PhysicalRespond {
	@JSONField(name = "RALogID")
	private String RALogID;
	@JSONField(name = "RATitle")
	private String RATitle;
	@JSONField(name = "RASnapShot")
	private String RASnapShot;
	@JSONField(name = "RAContent")
	private String RAContent;
	@JSONField(name = "DrID")
	private String DrID;
	/**
	 * Timestamps stay raw strings; no date format is parsed or checked here.
	 */
	@JSONField(name = "CreateTime")
	private String CreateTime;
	@JSONField(name = "UpdateTime")
	private String UpdateTime;
	/**
	 * Kept as text; this class gives no meaning to any of its values.
	 */
	@JSONField(name = "Invalid")
	private String Invalid;
	@JSONField(name = "CreateID")
	private String CreateID;
	@JSONField(name = "Creator")
	private String Creator;
	@JSONField(name = "UpdateID")
	private String UpdateID;
	@JSONField(name = "DrName")
	private String DrName;
	@JSONField(name = "OrgID")
	private String OrgID;	
	@JSONField(name = "OrgName")
	private String OrgName;
	/**
	 * The display order is held as text, so sorting on it compares lexically unless the caller
	 * parses it: "10" sorts before "9".
	 */
	@JSONField(name = "DispOrder")
	private String DispOrder;
	@JSONField(name = "RALogID")
	private String IsPublic;
	@JSONField(name = "RATID")
	private String RATID;
	@JSONField(name = "RAKey")
	private String RAKey;
	@JSONField(name = "Articleid")
	private String Articleid;

	/**
	 * The no-argument constructor gives fastjson an empty instance to fill through the annotated
	 * setters.
	 */
	public PhysicalRespond() {
		super();
	}

	/**
	 * Parameters follow field declaration order exactly; because all of them are Strings, a
	 * swapped pair still compiles and silently stores values in the wrong fields.
	 */
	public PhysicalRespond(String RALogID, String RATitle, String RASnapShot, String RAContent, String DrID,
			String CreateTime, String UpdateTime, String Invalid, String CreateID, String Creator, String UpdateID,
			String DrName, String OrgID, String OrgName, String DispOrder, String IsPublic, String RATID, String RAKey,
			String Articleid) {
		super();
		this.RALogID = RALogID;
		this.RATitle = RATitle;
		this.RASnapShot = RASnapShot;
		this.RAContent = RAContent;
		this.DrID = DrID;
		this.CreateTime = CreateTime;
		this.UpdateTime = UpdateTime;
		this.Invalid = Invalid;
		this.CreateID = CreateID;
		this.Creator = Creator;
		this.UpdateID = UpdateID;
		this.DrName = DrName;
		this.OrgID = OrgID;
		this.OrgName = OrgName;
		this.DispOrder = DispOrder;
		this.IsPublic = IsPublic;
		this.RATID = RATID;
		this.RAKey = RAKey;
		this.Articleid = Articleid;
	}

	/**
	 * The accessors repeat the key names so that serializing through getters emits the same keys
	 * that deserializing through setters reads.
	 */
	@JSONField(name = "RALogID")
	public String getRALogID() {
		return RALogID;
	}
	
	@JSONField(name = "RALogID")
	public void setRALogID(String RALogID) {
		this.RALogID = RALogID;
	}

	@JSONField(name = "RATitle")
	public String getRATitle() {
		return RATitle;
	}
	
	@JSONField(name = "RATitle")
	public void setRATitle(String RATitle) {
		this.RATitle = RATitle;
	}

	@JSONField(name = "RASnapShot")
	public String getRASnapShot() {
		return RASnapShot;
	}

	@JSONField(name = "RASnapShot")
	public void setRASnapShot(String RASnapShot) {
		this.RASnapShot = RASnapShot;
	}

	@JSONField(name = "RAContent")
	public String getRAContent() {
		return RAContent;
	}

	@JSONField(name = "RAContent")
	public void setRAContent(String RAContent) {
		this.RAContent = RAContent;
	}

	@JSONField(name = "DrID")
	public String getDrID() {
		return DrID;
	}

	@JSONField(name = "DrID")
	public void setDrID(String DrID) {
		this.DrID = DrID;
	}

	@JSONField(name = "CreateTime")
	public String getCreateTime() {
		return CreateTime;
	}

	@JSONField(name = "CreateTime")
	public void setCreateTime(String CreateTime) {
		this.CreateTime = CreateTime;
	}

	@JSONField(name = "UpdateTime")
	public String getUpdateTime() {
		return UpdateTime;
	}

	@JSONField(name = "UpdateTime")
	public void setUpdateTime(String UpdateTime) {
		this.UpdateTime = UpdateTime;
	}

	@JSONField(name = "Invalid")
	public String getInvalid() {
		return Invalid;
	}

	@JSONField(name = "Invalid")
	public void setInvalid(String Invalid) {
		this.Invalid = Invalid;
	}

	@JSONField(name = "CreateID")
	public String getCreateID() {
		return CreateID;
	}

	@JSONField(name = "CreateID")
	public void setCreateID(String CreateID) {
		this.CreateID = CreateID;
	}

	@JSONField(name = "Creator")
	public String getCreator() {
		return Creator;
	}

	@JSONField(name = "Creator")
	public void setCreator(String Creator) {
		this.Creator = Creator;
	}

	@JSONField(name = "UpdateID")
	public String getUpdateID() {
		return UpdateID;
	}

	@JSONField(name = "UpdateID")
	public void setUpdateID(String UpdateID) {
		this.UpdateID = UpdateID;
	}

	@JSONField(name = "DrName")
	public String getDrName() {
		return DrName;
	}

	@JSONField(name = "DrName")
	public void setDrName(String DrName) {
		this.DrName = DrName;
	}

	@JSONField(name = "OrgID")
	public String getOrgID() {
		return OrgID;
	}

	@JSONField(name = "OrgID")
	public void setOrgID(String OrgID) {
		this.OrgID = OrgID;
	}

	@JSONField(name = "OrgName")
	public String getOrgName() {
		return OrgName;
	}

	@JSONField(name = "OrgName")
	public void setOrgName(String OrgName) {
		this.OrgName = OrgName;
	}
	
	@JSONField(name = "DispOrder")
	public String getDispOrder() {
		return DispOrder;
	}
	
	@JSONField(name = "DispOrder")
	public void setDispOrder(String DispOrder) {
		this.DispOrder = DispOrder;
	}
	
	@JSONField(name = "IsPublic")
	public String getIsPublic() {
		return IsPublic;
	}
	
	@JSONField(name = "IsPublic")
	public void setIsPublic(String IsPublic) {
		this.IsPublic = IsPublic;
	}

	@JSONField(name = "RATID")
	public String getRATID() {
		return RATID;
	}

	@JSONField(name = "RATID")
	public void setRATID(String RATID) {
		this.RATID = RATID;
	}

	@JSONField(name = "RAKey")
	public String getRAKey() {
		return RAKey;
	}

	@JSONField(name = "RAKey")
	public void setRAKey(String RAKey) {
		this.RAKey = RAKey;
	}

	/**
	 * This key is spelled Articleid, with a lowercase id, unlike the ID suffix of the other keys.
	 */
	@JSONField(name = "Articleid")
	public String getArticleid() {
		return Articleid;
	}
	
	@JSONField(name = "Articleid")
	public void setArticleid(String Articleid) {
		this.Articleid = Articleid;
	}
	
	/**
	 * Lists all nineteen values in declaration order, printing null for unset fields.
	 */
	@Override
	public String toString() {
		return "PhysicalRespond [RALogID=" + RALogID + ", RATitle=" + RATitle + ", RASnapShot=" + RASnapShot
				+ ", RAContent=" + RAContent + ", DrID=" + DrID + ", CreateTime=" + CreateTime + ", UpdateTime="
				+ UpdateTime + ", Invalid=" + Invalid + ", CreateID=" + CreateID + ", Creator=" + Creator
				+ ", UpdateID=" + UpdateID + ", DrName=" + DrName + ", OrgID=" + OrgID + ", OrgName=" + OrgName
				+ ", DispOrder=" + DispOrder + ", IsPublic=" + IsPublic + ", RATID=" + RATID + ", RAKey="
				+ RAKey + ", Articleid=" + Articleid + "]";
	}

}
