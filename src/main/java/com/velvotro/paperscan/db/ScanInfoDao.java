/*
 * Reads and writes the scan_info table, one row per scan batch keyed by batch id, with column
 * names and row conversion taken from ScanInfo. Every method fetches the writable database from
 * DBHelper on demand, so DBHelper must be initialised before first use. Queries close their
 * cursors through try-with-resources. When nothing matches they return 0, -1 or an empty list
 * rather than null.
 */
package com.velvotro.paperscan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvotro.paperscan.model.ScanInfo;
import com.winupon.andframe.bigapple.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * scan_info表操作：每个扫描批次一行
 */
public class ScanInfoDao {

    /**
     * 一周的毫秒数
     */
    private static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private SQLiteDatabase getDatabase() {
        return DBHelper.getInstance().getWritableDatabase();
    }

    /**
     * 新增批次信息
     */
    public void addInfo(ScanInfo scanInfo) {
        getDatabase().insert(ScanInfo.TABLE_NAME, null, scanInfo.toContentValues());
    }

    public void deleteInfoByBatchId(String batchId) {
        getDatabase().delete(ScanInfo.TABLE_NAME, ScanInfo.BATCH_ID + " = ?", new String[]{batchId});
    }

    /**
     * 所有批次的失败数之和
     */
    public int getFailedNum() {
        try (Cursor cursor = getDatabase().rawQuery("SELECT SUM(" + ScanInfo.FAILED_NUM + ") FROM " + ScanInfo.TABLE_NAME, null)) {
            // SUM of no rows is NULL, which getInt reads as 0
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * 最近一次扫描的批次号，没有记录时为0
     */
    public int getLatestBatchNum() {
        // Newest scan_time comes first, and rowid breaks ties between batches saved in the same
        // millisecond, so the later-inserted one wins. The limit "1" keeps only that row.
        try (Cursor cursor = getDatabase().query(ScanInfo.TABLE_NAME, new String[]{ScanInfo.BATCH_NUM},
                null, null, null, null, ScanInfo.SCAN_TIME + " DESC, rowid DESC", "1")) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * 近一周的扫描批次，最新的在前
     */
    public List<ScanInfo> getScanListForWeek() {
        List<ScanInfo> list = new ArrayList<>();
        // The window starts exactly seven days before now and is compared against scan_time, so
        // scan_time must be stored in epoch milliseconds.
        long startTime = System.currentTimeMillis() - WEEK_MILLIS;
        try (Cursor cursor = getDatabase().query(ScanInfo.TABLE_NAME, null,
                ScanInfo.SCAN_TIME + " >= ?", new String[]{String.valueOf(startTime)},
                null, null, ScanInfo.SCAN_TIME + " DESC, rowid DESC")) {
            while (cursor.moveToNext()) {
                ScanInfo scanInfo = new ScanInfo();
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so
                // a schema change shows up here rather than as silent zeros.
                scanInfo.setBatchId(cursor.getString(cursor.getColumnIndexOrThrow(ScanInfo.BATCH_ID)));
                scanInfo.setBatchNum(cursor.getInt(cursor.getColumnIndexOrThrow(ScanInfo.BATCH_NUM)));
                scanInfo.setScanTime(cursor.getLong(cursor.getColumnIndexOrThrow(ScanInfo.SCAN_TIME)));
                scanInfo.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(ScanInfo.STATUS)));
                scanInfo.setFailedNum(cursor.getInt(cursor.getColumnIndexOrThrow(ScanInfo.FAILED_NUM)));
                list.add(scanInfo);
            }
        }
        return list;
    }

    /**
     * 批次的状态（ScanInfo.ING / ScanInfo.DONE），没有该批次（或批次id为空）时为-1
     */
    public int getStatusById(String batchId) {
        if (batchId == null) {
            return -1;
        }
        try (Cursor cursor = getDatabase().query(ScanInfo.TABLE_NAME, new String[]{ScanInfo.STATUS},
                ScanInfo.BATCH_ID + " = ?", new String[]{batchId}, null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /**
     * Updates every row with that batch id. An unknown id changes nothing and raises no error, and
     * the same holds for modifyStatus.
     */
    public void modifyFailedNum(String batchId, int failedNum) {
        ContentValues values = new ContentValues();
        values.put(ScanInfo.FAILED_NUM, failedNum);
        getDatabase().update(ScanInfo.TABLE_NAME, values, ScanInfo.BATCH_ID + " = ?", new String[]{batchId});
    }

    public void modifyStatus(String batchId, int status) {
        ContentValues values = new ContentValues();
        values.put(ScanInfo.STATUS, status);
        getDatabase().update(ScanInfo.TABLE_NAME, values, ScanInfo.BATCH_ID + " = ?", new String[]{batchId});
    }
}
