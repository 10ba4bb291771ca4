/*
 * Models the reply to the FPGA version query. data holds an FpgaVersion whose downloadUrl is the
 * new firmware's address, and data stays null unless a parser or setData fills it.
 */
package com.dorrania.sdk.data;

/**
 * fpga版本查询的返回，有新版本时data带下载地址
 */
public class VersionCheckResponse {

    private FpgaVersion data;

    public FpgaVersion getData() {
        return data;
    }

    public void setData(FpgaVersion data) {
        this.data = data;
    }

    public static class FpgaVersion {
        /**
         * 固件下载地址
         */
        private String downloadUrl;

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }
    }
}
