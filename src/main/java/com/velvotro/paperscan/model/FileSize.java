package com.velvotro.paperscan.model;

/**
 * 文件大小
 */
public class FileSize {
    /**
     * 大小
     */
    public long size;
    /**
     * 是否已删除
     */
    public boolean isDelete;
}
