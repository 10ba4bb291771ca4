/*
 * Sends each message to logcat at its level and also appends it to the daily log.txt file. Info
 * and error always reach the file, while debug reaches it only in debug builds.
 */
package com.velvotro.paperscan.utils;

import android.util.Log;

import com.velvotro.paperscan.BuildConfig;

public class LogUtils {


    public static void debug(String tag, String msg){
        Log.d(tag, msg);

        if(BuildConfig.DEBUG)
            saveLog2File("debug---"+tag+"---", msg);
    }
    public static void info(String tag, String msg){
        Log.i(tag, msg);

        saveLog2File("info---"+tag+"---", msg);
    }
    public static void error(String tag, String msg){
        Log.e(tag, msg);
        saveLog2File("error--"+tag+"---", msg);
    }

    public static void saveLog2File(String tag, String msg){

        FileUtils.saveLog(tag, msg, "log.txt");
    }
}
