/*
 * Mutable message reporting that uploads for a batch have finished. It carries the batch id, the
 * original batch id and the number of failed uploads. The constructor sets all three fields, and
 * they are exposed through plain getters and setters.
 */
package com.velvotro.paperscan.message;

/**
 * 全部上传完成
 */
public class UploadCompleteMessage {
    /**
     * 批次Id
     */
    private String batchId;
    /**
     * 原始批次Id
     */
    private String origBatchId;
    /**
     * 上传失败数
     */
    private int failedNum;

    public UploadCompleteMessage(String batchId, String origBatchId, int failedNum) {
        this.batchId = batchId;
        this.origBatchId = origBatchId;
        this.failedNum = failedNum;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getOrigBatchId() {
        return origBatchId;
    }

    public void setOrigBatchId(String origBatchId) {
        this.origBatchId = origBatchId;
    }

    public int getFailedNum() {
        return failedNum;
    }

    public void setFailedNum(int failedNum) {
        this.failedNum = failedNum;
    }
}
