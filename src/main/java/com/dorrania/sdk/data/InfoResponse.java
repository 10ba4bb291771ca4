/*
 * Models the server's reply to the request for log-upload details. code reports the outcome, and
 * data carries the upload host, the target folder, the upload policy, an access id and the
 * policy's signature. All of these are plain fields behind getters and setters.
 */
package com.dorrania.sdk.data;

/**
 * 日志上传前获取的上传信息：上传地址、目录、上传策略和签名
 */
public class InfoResponse {

    /**
     * 200 表示成功
     */
    private int code;

    /**
     * Stays null unless a parser or setData fills it, so it should be read only after code shows
     * success.
     */
    private Data data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The values needed for one upload of the log archive. Nothing is checked or derived here, so
     * they are passed along exactly as received.
     */
    public static class Data {
        /**
         * 文件上传地址
         */
        private String host;
        /**
         * 存放目录
         */
        private String dir;
        /**
         * 上传策略
         */
        private String policy;
        private String accessid;
        /**
         * 策略的签名
         */
        private String signature;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        public String getPolicy() {
            return policy;
        }

        public void setPolicy(String policy) {
            this.policy = policy;
        }

        public String getAccessid() {
            return accessid;
        }

        public void setAccessid(String accessid) {
            this.accessid = accessid;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }
}
