/*
 * Mutable message that pairs a batch id with the BitmapInfo of one scanned image. The constructor
 * sets both fields, and the setters can replace either one later.
 */
package com.velvotro.paperscan.message;

import com.velvotro.paperscan.model.BitmapInfo;

public class ScanMessage {
    /**
     * 批次Id
     */
    private String batchId;
    /**
     * 图片对象
     */
    private BitmapInfo bitmapInfo;

    public ScanMessage(String batchId, BitmapInfo bitmapInfo) {
        this.batchId = batchId;
        this.bitmapInfo = bitmapInfo;
    }

    public BitmapInfo getBitmapInfo() {
        return bitmapInfo;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setBitmapInfo(BitmapInfo bitmapInfo) {
        this.bitmapInfo = bitmapInfo;
    }
}
