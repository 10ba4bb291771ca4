/*
 * Reports the total and available size of the file system that holds a path, with a helper that
 * formats byte counts for display.
 */
package com.velvotro.paperscan.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;

public class StorageManagerUtils {


    private static String TAG = StorageManagerUtils.class.getSimpleName();
    public static long[] getStorageSize(String path ,Context context){
        File pathFile;

        // An empty or null path falls back to the primary external storage directory.
        if (TextUtils.isEmpty(path)){
            pathFile =  Environment.getExternalStorageDirectory();
        } else {
            pathFile = new File(path);
        }

        StatFs statfs = new StatFs(pathFile.toString());
        long blocksize = statfs.getBlockSizeLong();
        long totalblock = statfs.getBlockCountLong();
        long availbleblocks = statfs.getAvailableBlocksLong();
        Log.d(TAG, "blocksize: " + blocksize + " totalblock: " + totalblock + " availbleblocks: " + availbleblocks + " totalsize:" + formatSize(blocksize * totalblock,context) + " availblesize:" + formatSize(availbleblocks * blocksize,context));

        // Returns {total, available} in bytes, each computed as block count times block size, so
        // 1,000,000 blocks of 4096 bytes give 4,096,000,000.
        return new long[]{totalblock * blocksize,availbleblocks * blocksize};
    }

    public static String formatSize(long size,Context context){
        // Formatting follows Android's Formatter, which uses the context to pick locale-aware
        // units.
        return  Formatter.formatFileSize(context,size);

    }
}
