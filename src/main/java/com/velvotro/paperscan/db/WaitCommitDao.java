/*
 * Keeps a queue of batch ids in wait_commit. addData records one, getCommitData returns all of
 * them oldest first, and deleteData removes one. Each call fetches the writable database from
 * DBHelper.
 */
package com.velvotro.paperscan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.winupon.andframe.bigapple.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * wait_commit表操作：完成请求失败、等待下次启动时重新提交的批次id
 */
public class WaitCommitDao {

    private static final String TABLE_NAME = "wait_commit";

    private static final String BATCH_ID = "batch_id";

    private SQLiteDatabase getDatabase() {
        return DBHelper.getInstance().getWritableDatabase();
    }

    /**
     * 已记录的批次不重复记录
     */
    public void addData(String batchId) {
        ContentValues values = new ContentValues();
        values.put(BATCH_ID, batchId);
        // CONFLICT_IGNORE turns the insert into a no-op only when the table's schema has a UNIQUE
        // or PRIMARY KEY constraint on batch_id. Skipping duplicates depends on that constraint.
        getDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteData(String batchId) {
        getDatabase().delete(TABLE_NAME, BATCH_ID + " = ?", new String[]{batchId});
    }

    public List<String> getCommitData() {
        List<String> list = new ArrayList<>();
        // Ordering by rowid returns ids in the order they were first inserted.
        try (Cursor cursor = getDatabase().query(TABLE_NAME, new String[]{BATCH_ID}, null, null, null, null, "rowid ASC")) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }
}
