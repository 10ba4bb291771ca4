/*
 * Hands out one shared instance of each table's DAO. The DAOs keep no database handle and fetch
 * the writable database from DBHelper on every call, so creating them at class load does no
 * database work.
 */
package com.velvotro.paperscan.db;

/**
 * 数据库操作类的入口，DAO在使用时才打开数据库（DBHelper.init之后）
 */
public class DBManager {

    private static final UploadDao sUploadDao = new UploadDao();

    private static final ScanInfoDao sScanInfoDao = new ScanInfoDao();

    private static final WaitCommitDao sWaitCommitDao = new WaitCommitDao();

    public static UploadDao getUploadDao() {
        return sUploadDao;
    }

    public static ScanInfoDao getScanInfoDao() {
        return sScanInfoDao;
    }

    public static WaitCommitDao getWaitCommitDao() {
        return sWaitCommitDao;
    }
}
