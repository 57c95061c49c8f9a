/*
 * Mutable holder for one app's server-side upgrade description and local download state;
 * UpdateManager fills it in query and advances downloadedSize during download, while
 * SubUpgradeUtils saves and displays it.
 */
package com.calvidor.mhub.nethospital2.lib.upgrade;

/**
 * 服务器上某应用的最新版本，及其安装包在本机的下载进度
 */
public class UpgradeEntity {
    private int appId;
    private String name;
    private String version;
    /**
     * Package size in bytes as reported by the server; completion is judged by downloadedSize
     * matching it.
     */
    private long fileSize;
    private String fileUrl;
    /**
     * Bytes already written to filePath, which also serves as the resume offset.
     */
    private long downloadedSize;
    private String filePath;

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /** 安装包的下载地址 */
    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    /** 安装包在本机的路径 */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
