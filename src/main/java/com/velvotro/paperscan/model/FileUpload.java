/*
 * Describes one scanned image to upload: its file id, its batch ids, scan index and time, path,
 * name, size and upload state. batchId and origBatchId start equal when rebuilt from the table and
 * differ once a re-upload assigns a new batch. Of the two, only origBatchId is stored. The id,
 * index, time and file fields are fixed by the constructor, while the batch ids and the state have
 * setters.
 */
package com.velvotro.paperscan.model;

/**
 * 上传文件对象，对应file_upload表的一行
 * state: 0 等待上传，1 正在上传，2 上传失败，3 上传成功
 */
public class FileUpload {

    /**
     * 文件id
     */
    private String id;

    /**
     * 批次id，重新上传时为新的批次
     */
    private String batchId;

    /**
     * 原始批次id，不存入数据库（表中的batch_id即原始批次）
     */
    private String origBatchId;

    /**
     * 扫描索引
     */
    private int index;

    /**
     * 扫描时间
     */
    private long startTime;

    private String filePath;

    private String fileName;

    private long fileSize;

    /**
     * 上传状态
     */
    private int state;

    /**
     * 是否已取消上传
     */
    private boolean cancel;

    public FileUpload(String id, String batchId, String origBatchId, int index, long startTime, String filePath, String fileName, long fileSize, int state) {
        this.id = id;
        this.batchId = batchId;
        this.origBatchId = origBatchId;
        this.index = index;
        this.startTime = startTime;
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getBatchId() {
        return batchId;
    }

    /**
     * Moves the file to a new batch for re-upload. origBatchId keeps the batch it is stored under.
     */
    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getOrigBatchId() {
        return origBatchId;
    }

    public void setOrigBatchId(String origBatchId) {
        this.origBatchId = origBatchId;
    }

    public int getIndex() {
        return index;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isCancel() {
        return cancel;
    }
}
