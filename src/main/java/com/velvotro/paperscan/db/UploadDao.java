/*
 * Keeps one row per scanned image in file_upload, keyed by file id, grouped under the original
 * batch id, and carrying its upload status. addUpload writes a FileUpload's fields into the column
 * constants, and toFileUpload reads them back in constructor order, so both must change together.
 * The list queries share queryList, which orders by scan time with rowid as tie-breaker. The
 * multi-row delete and the multi-row status update each run inside one transaction. Every call
 * fetches the writable database from DBHelper.
 */
package com.velvotro.paperscan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.velvotro.paperscan.model.FileUpload;
import com.winupon.andframe.bigapple.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * file_upload表操作：每张扫描图片一行，batch_id为原始批次id
 * 状态：0 等待上传，1 正在上传，2 上传失败，3 上传成功
 */
public class UploadDao {

    private static final String TABLE_NAME = "file_upload";

    private static final String ID = "id";

    private static final String BATCH_ID = "batch_id";

    private static final String FILE_INDEX = "file_index";

    private static final String START_TIME = "start_time";

    private static final String FILE_PATH = "file_path";

    private static final String FILE_NAME = "file_name";

    private static final String FILE_SIZE = "file_size";

    private static final String STATUS = "status";

    private SQLiteDatabase getDatabase() {
        return DBHelper.getInstance().getWritableDatabase();
    }

    /**
     * 新增上传文件，batch_id取文件的原始批次
     */
    public void addUpload(FileUpload fileUpload) {
        ContentValues values = new ContentValues();
        values.put(ID, fileUpload.getId());
        // Only the original batch id is stored. A re-upload's new batch id on the FileUpload is
        // dropped, so rows stay grouped by the batch they were scanned in.
        values.put(BATCH_ID, fileUpload.getOrigBatchId());
        values.put(FILE_INDEX, fileUpload.getIndex());
        values.put(START_TIME, fileUpload.getStartTime());
        values.put(FILE_PATH, fileUpload.getFilePath());
        values.put(FILE_NAME, fileUpload.getFileName());
        values.put(FILE_SIZE, fileUpload.getFileSize());
        values.put(STATUS, fileUpload.getState());
        getDatabase().insert(TABLE_NAME, null, values);
    }

    public void deleteAllFilesByBatchId(String batchId) {
        getDatabase().delete(TABLE_NAME, BATCH_ID + " = ?", new String[]{batchId});
    }

    public void deleteFileByIdList(List<String> idList) {
        SQLiteDatabase db = getDatabase();
        // All deletes commit together. If any delete throws, endTransaction runs without
        // setTransactionSuccessful and rolls back every delete in the list.
        db.beginTransaction();
        try {
            for (String id : idList) {
                db.delete(TABLE_NAME, ID + " = ?", new String[]{id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 批次中上传失败的文件数
     */
    public int getFailedNum(String batchId) {
        // Counts rows matching both the batch and status "2" (failed). queryNumEntries returns a
        // long, which is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), TABLE_NAME,
                BATCH_ID + " = ? AND " + STATUS + " = ?", new String[]{batchId, "2"});
    }

    /**
     * 没有该文件时为null
     */
    public FileUpload getFileUploadById(String id) {
        try (Cursor cursor = getDatabase().query(TABLE_NAME, null, ID + " = ?", new String[]{id},
                null, null, null, "1")) {
            return cursor.moveToFirst() ? toFileUpload(cursor) : null;
        }
    }

    /**
     * 批次的所有文件，按扫描顺序；没有批次id时为空
     */
    public List<FileUpload> getFileUploadList(String batchId) {
        return batchId == null ? new ArrayList<>() : queryList(BATCH_ID + " = ?", new String[]{batchId});
    }

    /**
     * 所有正在上传的文件
     */
    public List<FileUpload> getUploadingList() {
        // Looks across all batches, so files left at status 1 from any earlier batch are included.
        return queryList(STATUS + " = ?", new String[]{"1"});
    }

    public void modifyUploadStatus(String batchId, String id, int status) {
        ContentValues values = new ContentValues();
        values.put(STATUS, status);
        // Matches on both batch and id, so passing a re-upload's new batch id instead of the
        // original updates no row.
        getDatabase().update(TABLE_NAME, values, BATCH_ID + " = ? AND " + ID + " = ?", new String[]{batchId, id});
    }

    /**
     * Unlike modifyUploadStatus, this matches by id alone, in any batch. The updates commit as one
     * transaction, and an exception rolls all of them back.
     */
    public void modifyUploadStatusBatch(List<String> idList, int status) {
        ContentValues values = new ContentValues();
        values.put(STATUS, status);
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (String id : idList) {
                db.update(TABLE_NAME, values, ID + " = ?", new String[]{id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<FileUpload> queryList(String selection, String[] selectionArgs) {
        List<FileUpload> list = new ArrayList<>();
        try (Cursor cursor = getDatabase().query(TABLE_NAME, null, selection, selectionArgs,
                null, null, START_TIME + " ASC, rowid ASC")) {
            while (cursor.moveToNext()) {
                list.add(toFileUpload(cursor));
            }
        }
        return list;
    }

    /**
     * 表中的batch_id即原始批次，所以batchId和origBatchId都取它
     */
    private FileUpload toFileUpload(Cursor cursor) {
        String batchId = cursor.getString(cursor.getColumnIndexOrThrow(BATCH_ID));
        return new FileUpload(
                cursor.getString(cursor.getColumnIndexOrThrow(ID)),
                batchId,
                batchId,
                cursor.getInt(cursor.getColumnIndexOrThrow(FILE_INDEX)),
                cursor.getLong(cursor.getColumnIndexOrThrow(START_TIME)),
                cursor.getString(cursor.getColumnIndexOrThrow(FILE_PATH)),
                cursor.getString(cursor.getColumnIndexOrThrow(FILE_NAME)),
                cursor.getLong(cursor.getColumnIndexOrThrow(FILE_SIZE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(STATUS)));
    }
}
