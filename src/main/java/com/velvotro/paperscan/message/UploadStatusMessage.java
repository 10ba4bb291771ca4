/*
 * Describes one file's upload status change. The constructor sets the batch it is uploaded under,
 * its original batch, the file id and the new status code, and nothing changes them afterwards.
 */
package com.velvotro.paperscan.message;

/**
 * 单个文件上传状态变化
 */
public class UploadStatusMessage {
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
     * 上传状态：0 等待上传，1 上传中，2 失败，3 成功
     */
    private int status;

    public UploadStatusMessage(String batchId, String origBatchId, String fileId, int status) {
        this.batchId = batchId;
        this.origBatchId = origBatchId;
        this.fileId = fileId;
        this.status = status;
    }

    public String getOrigBatchId() {
        return origBatchId;
    }

    public String getFileId() {
        return fileId;
    }

    public int getStatus() {
        return status;
    }
}
