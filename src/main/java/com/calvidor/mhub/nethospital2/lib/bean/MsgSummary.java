/*
 * Holds one message entry and turns it into short display strings. The entry covers the archive
 * id, patient, description, archive type and sub-type, archive time, view URL, read flag,
 * hospital, data, title, link text, open mode, source, org, doctor and an app parameter. getTime
 * formats ArchiveTime through Util.formatDate and cuts it down, and getContent shortens
 * Description and puts a caller-given prefix in front. Fields other than appParam are
 * package-private, so classes in this package can read and write them directly without the
 * accessors.
 */
package com.calvidor.mhub.nethospital2.lib.bean;

import com.calvidor.mhub.nethospital2.lib.utils.Util;

import java.util.Date;

public class MsgSummary {
    long AchiveId;
    long PatientId;
    String PatientFullName;
    String Description;
    int ArchiveType;
    Date ArchiveTime;
    String ViewUrl;
    /**
     * An int, not a boolean; this class assigns no meaning to particular values.
     */
    int isRead;
    /**
     * The constructor parameter iHospitalID is stored here, and the accessors are getiHospiatlID
     * and setiHospiatlID.
     */
    int iHospiatlID;
    String Data;
    String DataSource;
    String Title;
    String LinkText;
    int OpenMode;
    int SubArchiveType;
    int SourceType;
    int OrgId;
    int DoctorId;

    public int getSourceType() {
        return SourceType;
    }

    public void setSourceType(int sourceType) {
        SourceType = sourceType;
    }

    public int getOrgId() {
        return OrgId;
    }

    public void setOrgId(int orgId) {
        OrgId = orgId;
    }

    public int getDoctorId() {
        return DoctorId;
    }

    public void setDoctorId(int doctorId) {
        DoctorId = doctorId;
    }

    public String getAppParam() {
        return appParam;
    }

    public void setAppParam(String appParam) {
        this.appParam = appParam;
    }
    /**
     * Declared after its accessors and set only through setAppParam; the long constructor leaves
     * it null.
     */
    private String appParam;

    public MsgSummary() {

    }

    /**
     * The eighteen arguments are copied into the fields of the same meaning. The last four
     * parameters share their fields' names, hence the this. on those assignments. appParam is not
     * among the arguments.
     */
    public MsgSummary(long achiveId, long patientId,
                      String patientFullName, String description, int archiveType,
                      Date archiveTime, String viewUrl, int isRead, int iHospitalID,
                      String data, String dataSource, String title,
                      String linkText, int openMode, int SubArchiveType, int SourceType, int OrgId, int DoctorId) {
        super();
        AchiveId = achiveId;
        PatientId = patientId;
        PatientFullName = patientFullName;
        Description = description;
        ArchiveType = archiveType;
        ArchiveTime = archiveTime;
        ViewUrl = viewUrl;
        this.isRead = isRead;
        this.iHospiatlID = iHospitalID;
        Data = data;
        DataSource = dataSource;
        Title = title;
        LinkText = linkText;
        OpenMode = openMode;
        this.SubArchiveType = SubArchiveType;
        this.SourceType = SourceType;
        this.OrgId = OrgId;
        this.DoctorId = DoctorId;
    }

    public long getAchiveId() {
        return AchiveId;
    }

    public void setAchiveId(long achiveId) {
        AchiveId = achiveId;
    }

    public long getPatientId() {
        return PatientId;
    }

    public void setPatientId(long patientId) {
        PatientId = patientId;
    }

    public String getPatientFullName() {
        return PatientFullName;
    }

    public void setPatientFullName(String patientFullName) {
        PatientFullName = patientFullName;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getArchiveType() {
        return ArchiveType;
    }

    public void setArchiveType(int archiveType) {
        ArchiveType = archiveType;
    }

    public Date getArchiveTime() {
        return ArchiveTime;
    }

    public void setArchiveTime(Date archiveTime) {
        ArchiveTime = archiveTime;
    }

    public String getViewUrl() {
        return ViewUrl;
    }

    public void setViewUrl(String viewUrl) {
        ViewUrl = viewUrl;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getiHospiatlID() {
        return iHospiatlID;
    }

    public void setiHospiatlID(int iHospiatlID) {
        this.iHospiatlID = iHospiatlID;
    }

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }

    public String getDataSource() {
        return DataSource;
    }

    public void setDataSource(String dataSource) {
        DataSource = dataSource;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getLinkText() {
        return LinkText;
    }

    public void setLinkText(String linkText) {
        LinkText = linkText;
    }

    public int getOpenMode() {
        return OpenMode;
    }

    public void setOpenMode(int openMode) {
        OpenMode = openMode;
    }

    public int getSubArchiveType() {
        return SubArchiveType;
    }

    public void setSubArchiveType(int subArchiveType) {
        SubArchiveType = subArchiveType;
    }

    public String toString() {
        return "MsgSummary [AchiveId=" + AchiveId + ", PatientId=" + PatientId
                + ", PatientFullName=" + PatientFullName + ", Description="
                + Description + ", ArchiveType=" + ArchiveType
                + ", SubArchiveType=" + SubArchiveType + ", ArchiveTime="
                + ArchiveTime + ", ViewUrl=" + ViewUrl + ", isRead=" + isRead
                + ", iHospiatlID=" + iHospiatlID + ", Data=" + Data
                + ", DataSource=" + DataSource + ", Title=" + Title
                + ", LinkText=" + LinkText + ", OpenMode=" + OpenMode
                + ", appParam=" + appParam + ", SourceType=" + SourceType
                + ", OrgId=" + OrgId + ", DoctorId=" + DoctorId + "]";
    }

    /**
     * Formats ArchiveTime with Util.formatDate and, if the text has at least 19 characters, keeps
     * only characters 2 through 9. For a 19-character string, substring(2, 10) gives eight
     * characters. A null or shorter result is returned as it came.
     */
    public String getTime() {
        String time = Util.formatDate(ArchiveTime);
        if (time != null && time.length() >= 19) {
            time = time.substring(2, 10);
        }
        return time;
    }

    /**
     * Returns null when Description or ArchiveTime is null; ArchiveTime is only checked here, not
     * printed. A Description over 10 characters is cut to its first 10 and followed by three dots
     * and three spaces, so a 15-character text becomes 16 characters. Shorter text is kept whole
     * with no padding. fix goes in front, and a null fix becomes the literal text null through
     * string concatenation.
     */
    public String getContent(String fix) {
        if (Description == null || ArchiveTime == null) {
            return null;
        }
        String content;
        if (Description.length() > 10) {
            content = Description.substring(0, 10);
            content += "...   ";
        } else {
            content = Description;
        }
        content = fix + content;

        return content;
    }
}
