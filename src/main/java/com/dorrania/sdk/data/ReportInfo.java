/*
 * Collects everything sent in one log report. That covers the app id and version, the device
 * model, serial number, state and firmware version, the problem description and the scan
 * statistics. It also holds the server path of the uploaded log archive and the partner. Each
 * field is private and reached only through a plain getter and setter pair, with no checks or
 * defaults, so any field not set stays null. Code that turns the object into JSON sees these names
 * as property or field names.
 */
package com.dorrania.sdk.data;

/**
 * 日志上报信息，以JSON提交给服务器
 */
public class ReportInfo {
    /**
     * 应用id
     */
    private String appID;

    /**
     * 应用版本
     */
    private String appVersion;

    /**
     * 设备型号
     */
    private String model;

    /**
     * 设备序列号
     */
    private String sn;

    /**
     * 设备当前状态
     */
    private String deviceState;

    /**
     * 固件版本
     */
    private String systemVersion;

    /**
     * 问题描述
     */
    private String description;

    /**
     * 扫描统计
     */
    private Statistics statistics;

    /**
     * 日志压缩包在服务器上的路径
     */
    private String path;

    /**
     * 厂商
     */
    private String partner;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

    public String getPath() {
        return path;
    }

    /**
     * Holds the archive's location on the server, so it only has a value to give once the archive
     * has been uploaded.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }
}
