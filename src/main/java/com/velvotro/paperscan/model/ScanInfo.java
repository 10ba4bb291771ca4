/*
 * Row model for the scan_info table. It holds the column names as constants plus one batch's id,
 * number, scan time, upload status and failure count. toContentValues maps each field to its
 * column for database writes.
 */
package com.velvotro.paperscan.model;

import android.content.ContentValues;

import java.io.Serializable;

public class ScanInfo implements Serializable {

    /**
     * 表名
     */
    public static final String TABLE_NAME = "scan_info";

    public static final String BATCH_ID = "batch_id";

    public static final String BATCH_NUM = "batch_num";

    public static final String SCAN_TIME = "scan_time";

    public static final String STATUS = "status";

    public static final String FAILED_NUM = "failed_num";

    /**
     * ING and DONE are the two values of the status field shown in this class.
     */
    public static final int ING = 0;

    public static final int DONE = 1;

    /**
     * 批次id
     */
    private String batchId;

    private int batchNum;

    /**
     * 扫描时间
     */
    private long scanTime;

    /**
     * 是否已经完成上传
     */
    private int status;

    /**
     * 失败次数
     */
    private int failedNum;

    public ScanInfo() {

    }

    /**
     * This constructor leaves failedNum at 0, and toContentValues still writes that 0 to its
     * column.
     */
    public ScanInfo(String batchId, int batchNum, long scanTime, int status) {
        this.batchId = batchId;
        this.batchNum = batchNum;
        this.scanTime = scanTime;
        this.status = status;
    }

    public ContentValues toContentValues() {
        // Keys come from the column constants, so renaming a column means changing only its
        // constant, and adding a field needs a matching put here.
        ContentValues values = new ContentValues();
        values.put(BATCH_ID, this.batchId);
        values.put(BATCH_NUM, this.batchNum);
        values.put(SCAN_TIME, this.scanTime);
        values.put(STATUS, this.status);
        values.put(FAILED_NUM, this.failedNum);
        return values;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public int getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(int batchNum) {
        this.batchNum = batchNum;
    }

    public long getScanTime() {
        return scanTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFailedNum() {
        return failedNum;
    }

    public void setFailedNum(int failedNum) {
        this.failedNum = failedNum;
    }
}
