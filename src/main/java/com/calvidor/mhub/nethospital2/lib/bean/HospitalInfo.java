/*
 * Holds one hospital's settings and lets Android pass it between components as a Parcelable. The
 * settings are the ids, the Chinese and English names, several URLs, the project code, the service
 * phone text, a config item, a sort order and a banner. writeToParcel flattens the fourteen fields
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order through the setters. The parcel carries no field names, so the two sequences must
 * always change together; otherwise instances come from the fourteen-argument constructor.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class HospitalInfo implements Parcelable {
    /**
     * Android finds this public static field by the name CREATOR when unparcelling.
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array of nulls
     * of the requested size.
     */
    public static Creator<HospitalInfo> CREATOR = new Creator<HospitalInfo>() {

        @Override
        public HospitalInfo createFromParcel(Parcel source) {
            return new HospitalInfo(source);
        }

        @Override
        public HospitalInfo[] newArray(int size) {
            return new HospitalInfo[size];
        }
    };
    /**
     * 	医院号
     */
    private int HospitalID;
    /**
     * 医院中文名字
     */
    private String HospitalName;
    /**
     *  医院英文名字
     */
    private String EHospitalName;
    /**
     *  医院移动引导
     */
    private String MobileSiteUrl;
    private String HealthFunUrl;
    private String JyFunUrl;
    private String MessageTypeUrl;
    /**
     * 医院门户网站。
     */
    private String DoctorUrl;
    private String ProjectCode;
    /**
     * 服务电话
     */
    private String ServiceTip;
    private int ConfigItem;
    /**
     * 扫描二维码返回的医院号
     */
    private int OrgId;

    /**
     * 排序
     */
    private int ShowOrder;
    /**
     * 广告banner
     */
    private String Advertisement;

    public String getAdvertisement() {
        return Advertisement;
    }

    public void setAdvertisement(String advertisement) {
        Advertisement = advertisement;
    }

    public int getShowOrder() {
        return ShowOrder;
    }

    public void setShowOrder(int showOrder) {
        ShowOrder = showOrder;
    }

    /**
     * Takes every field in the same order as the parcel layout. There is no no-argument
     * constructor, so instances come from here or from a Parcel.
     */
    public HospitalInfo(int hospitalID, String hospitalName,
                        String eHospitalName, String mobileSiteUrl,
                        String healthFunUrl, String jyFunUrl, String messageTypeUrl,
                        String doctorUrl, String projectCode, String serviceTip,
                        int configItem, int orgId, int showOrder, String advertisement) {
        HospitalID = hospitalID;
        HospitalName = hospitalName;
        EHospitalName = eHospitalName;
        MobileSiteUrl = mobileSiteUrl;
        HealthFunUrl = healthFunUrl;
        JyFunUrl = jyFunUrl;
        MessageTypeUrl = messageTypeUrl;
        DoctorUrl = doctorUrl;
        ProjectCode = projectCode;
        ServiceTip = serviceTip;
        ConfigItem = configItem;
        OrgId = orgId;
        ShowOrder = showOrder;
        Advertisement = advertisement;
    }

    public int getOrgId() {
        return OrgId;
    }

    public void setOrgId(int orgId) {
        OrgId = orgId;
    }

    public String getServiceTip() {
        return ServiceTip;
    }

    public void setServiceTip(String serviceTip) {
        ServiceTip = serviceTip;
    }

    public int getConfigItem() {
        return ConfigItem;
    }

    public void setConfigItem(int configItem) {
        ConfigItem = configItem;
    }

    public int getHospitalID() {
        return HospitalID;
    }

    public void setHospitalID(int hospitalID) {
        HospitalID = hospitalID;
    }

    public String getHospitalName() {
        return HospitalName;
    }

    public void setHospitalName(String hospitalName) {
        HospitalName = hospitalName;
    }

    public String getEHospitalName() {
        return EHospitalName;
    }

    public void setEHospitalName(String eHospitalName) {
        EHospitalName = eHospitalName;
    }

    public String getMobileSiteUrl() {
        return MobileSiteUrl;
    }

    public void setMobileSiteUrl(String mobileSiteUrl) {
        MobileSiteUrl = mobileSiteUrl;
    }

    public String getHealthFunUrl() {
        return HealthFunUrl;
    }

    public void setHealthFunUrl(String healthFunUrl) {
        HealthFunUrl = healthFunUrl;
    }

    public String getJyFunUrl() {
        return JyFunUrl;
    }

    public void setJyFunUrl(String jyFunUrl) {
        JyFunUrl = jyFunUrl;
    }

    public String getMessageTypeUrl() {
        return MessageTypeUrl;
    }

    public void setMessageTypeUrl(String messageTypeUrl) {
        MessageTypeUrl = messageTypeUrl;
    }

    public String getDoctorUrl() {
        return DoctorUrl;
    }

    public void setDoctorUrl(String doctorUrl) {
        DoctorUrl = doctorUrl;
    }

    public String getProjectCode() {
        return ProjectCode;
    }

    public void setProjectCode(String projectCode) {
        ProjectCode = projectCode;
    }


    /**
     * Returns 0 because no field holds a file descriptor, which is the only case the
     * CONTENTS_FILE_DESCRIPTOR bit marks.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format: HospitalID, then nine strings from HospitalName to
     * ServiceTip, then ConfigItem, OrgId and ShowOrder as ints, then Advertisement. A new field
     * must be appended at the same position here and in the Parcel constructor, and flags is
     * ignored. Null strings are accepted, since writeString records null and readString returns
     * it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getHospitalID());
        dest.writeString(getHospitalName());
        dest.writeString(getEHospitalName());
        dest.writeString(getMobileSiteUrl());
        dest.writeString(getHealthFunUrl());
        dest.writeString(getJyFunUrl());
        dest.writeString(getMessageTypeUrl());
        dest.writeString(getDoctorUrl());
        dest.writeString(getProjectCode());
        dest.writeString(getServiceTip());
        dest.writeInt(getConfigItem());
        dest.writeInt(getOrgId());
        dest.writeInt(getShowOrder());
        dest.writeString(getAdvertisement());


    }

    /**
     * Reads the values back in exactly the order writeToParcel wrote them. If a string were
     * written after HospitalName but not read here, its value would land in EHospitalName, every
     * later string would shift by one slot, and the trailing int reads would no longer line up.
     */
    public HospitalInfo(Parcel source) {
        setHospitalID(source.readInt());
        setHospitalName(source.readString());
        setEHospitalName(source.readString());
        setMobileSiteUrl(source.readString());
        setHealthFunUrl(source.readString());
        setJyFunUrl(source.readString());
        setMessageTypeUrl(source.readString());
        setDoctorUrl(source.readString());
        setProjectCode(source.readString());
        setServiceTip(source.readString());
        setConfigItem(source.readInt());
        setOrgId(source.readInt());
        setShowOrder(source.readInt());
        setAdvertisement(source.readString());

    }

    /**
     * Lists ProjectCode before DoctorUrl, unlike the parcel order; this affects only the printed
     * text.
     */
    @Override
    public String toString() {
        return "HospitalInfo [HospitalID=" + HospitalID + ", HospitalName="
                + HospitalName + ", EHospitalName=" + EHospitalName
                + ", MobileSiteUrl=" + MobileSiteUrl + ", HealthFunUrl="
                + HealthFunUrl + ", JyFunUrl=" + JyFunUrl
                + ", MessageTypeUrl=" + MessageTypeUrl + ", ProjectCode="
                + ProjectCode + ", DoctorUrl=" + DoctorUrl + ", ServiceTip="
                + ServiceTip + ", ConfigItem=" + ConfigItem + ", OrgId="
                + OrgId + ", ShowOrder=" + ShowOrder + ", Advertisement="
                + Advertisement + "]";
    }


}
