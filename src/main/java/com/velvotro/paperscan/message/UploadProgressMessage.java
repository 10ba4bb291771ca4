/*
 * Mutable message reporting upload progress for one file within a batch, identified by batch id,
 * original batch id and file id. The constructor sets all four fields, and each can be changed
 * later through its setter.
 */
package com.velvotro.paperscan.message;

public class UploadProgressMessage {
    /**
     * 批次Id
     */
    private String batchId;
    /**
     * 原始批次Id
     */
    private String origBatchId;
    /**
     * 文件Id
     */
    private String fileId;
    /**
     * 上传进度
     */
    private double progress;

    public UploadProgressMessage(String batchId, String origBatchId, String fileId, double progress) {
        this.batchId = batchId;
        this.origBatchId = origBatchId;
        this.fileId = fileId;
        this.progress = progress;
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

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * No range check is applied, so any double value is accepted as the new progress.
     */
    public void setProgress(double progress) {
        this.progress = progress;
    }
}
