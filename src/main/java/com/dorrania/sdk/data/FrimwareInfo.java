/*
 * Holds the FPGA version numbers and the device partner and model sent when asking for a newer
 * FPGA version. The setters fill the fields, and toString renders them as the JSON request body.
 */
package com.dorrania.sdk.data;

/**
 * 查询fpga新版本时上报的设备固件信息
 */
public class FrimwareInfo {
    /**
     * fpga主版本号
     */
    int major;

    /**
     * fpga次版本号
     */
    int minor;

    /**
     * 厂商（ro.product.partner）
     */
    String partnerName;

    /**
     * 型号（ro.product.model）
     */
    String modeName;

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName;
    }

    /**
     * The request body: a JSON object whose keys are the field names.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"major\":")
                .append(major);
        sb.append(",\"minor\":")
                .append(minor);
        // String values are placed between quotes as they are, so a null field becomes "null" in
        // quotes. For example, major 1, minor 2, partner "p", model "m" gives
        // {"major":1,"minor":2,"partnerName":"p","modeName":"m"}.
        sb.append(",\"partnerName\":\"")
                .append(partnerName).append('\"');
        sb.append(",\"modeName\":\"")
                .append(modeName).append('\"');
        sb.append('}');
        return sb.toString();
    }
}
