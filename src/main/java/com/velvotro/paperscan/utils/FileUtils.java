/*
 * Builds the app's storage paths under the shared Pictures directory and handles small file tasks
 * such as size, extension and deletion. It also formats byte counts for display and appends
 * timestamped log lines to a per-day file. Path helpers return an empty string when the context is
 * missing or the root cannot be resolved, and the image and log paths pass that empty result on.
 * saveLog builds the line and the target name, and writeLogcat creates the log directory if needed
 * before appending.
 */
package com.velvotro.paperscan.utils;

import android.content.Context;
import android.os.Environment;

import com.velvotro.paperscan.MyApp;
import com.velvotro.paperscan.R;
import com.velvotro.paperscan.utils.Validators;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class FileUtils {

    /**
     * The result ends with a separator, as in <Pictures>/<app name>/, so callers append sub-names
     * directly; any exception gives an empty string.
     */
    public static String getAppRootDir(Context context){
        if (context == null) {
            return "";
        }

        try {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            return path.getAbsolutePath()+File.separator+ context.getResources().getString(R.string.app_name)+File.separator;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getImageFileDir(Context context){
        if (context == null) {
            return "";
        }
        String rootDir = getAppRootDir(context);
        if (Validators.isEmpty(rootDir)) {
            return "";
        }
        return rootDir + "images";
    }

    public static String getLogFileDir(Context context){
        if (context == null) {
            return "";
        }
        String rootDir = getAppRootDir(context);
        if (Validators.isEmpty(rootDir)) {
            return "";
        }
        return rootDir+ "logs" +File.separator;
    }

    /**
     * Returns 0 for null, for missing paths and for directories, so a 0 result does not tell an
     * empty file from an absent one.
     */
    public static long getFileSize(File file) {
        if (file == null) {
            return 0;
        }
        if (file.exists() && file.isFile()) {
            return file.length();
        }
        return 0;
    }



    /**
     * 获取扩展名
     */
    public static String getExtension(final String fileName) {
        if (Validators.isEmpty(fileName)) {
            return null;
        }
        String extension = null;
        // lastIndexOf picks the last dot, so "scan.final.JPG" gives "jpg". A leading dot as in
        // ".nomedia", or no dot at all, gives null, and a trailing dot as in "a." gives an empty
        // string.
        int dotPosition = fileName.lastIndexOf(".");
        if (dotPosition > 0 && dotPosition < fileName.length()) {
            extension = fileName.substring(dotPosition + 1).toLowerCase();
        }
        return extension;
    }

    /**
     * False covers an empty path, a file that does not exist and a delete that fails.
     */
    public static boolean deleteFile(String filePath){

        if(Validators.isEmpty(filePath)){
            return false;
        }

        File file = new File(filePath);

        if(file.exists()) {
            return file.delete();
        }

        return false;
    }
    /**
     * 将文件大小格式化为 B k m g
     *
     * @param fileSize bytes
     * @return [数值，单位]
     */
    public static String[] formatFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("#.0");
        String fileSizeString;
        String fileSizeUnit;
        String[] strings = new String[2];
        // Zero is handled apart because the "#.0" pattern would print it as ".0".
        if (fileSize == 0) {
            strings[0] = "0";
            strings[1] = "B";
            return strings;
        }
        // The thresholds are powers of 1024: 1536 bytes is below 1048576, so it becomes 1536/1024
        // = 1.5 with unit K, while 512 bytes gives "512.0" B.
        if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize);
            fileSizeUnit = "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024);
            fileSizeUnit = "K";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576);
            fileSizeUnit = "M";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824);
            fileSizeUnit = "G";
        }
        strings[0] = fileSizeString;
        strings[1] = fileSizeUnit;
        return strings;
    }

    public static void saveLog(String tag, String msg, String fileName) {
        if(Validators.isEmpty(fileName))
            return ;
        StringBuilder sb = new StringBuilder();

        if(!Validators.isEmpty(tag)){
            sb.append(tag).append(":");
        }

        sb.append(DateUtils.date2StringBySecond(new Date())).append(":");


        sb.append("\t").append(msg);

        // The target is the log directory, then the current day as yyyy-MM-dd, then fileName, so
        // each day gets its own file; each line reads "tag:time:\tmsg".
        FileUtils.writeLogcat(sb.toString(), getLogFileDir(MyApp.getApplication().getApplicationContext())+DateUtils.date2String(new Date(), "yyyy-MM-dd")+fileName);
    }

    public static void writeLogcat(String line, String filePath) {
        try {
            // This creates the app's log directory, not the parent of filePath, so filePath is
            // expected to lie inside it.
            File dir = new File(getLogFileDir(MyApp.getApplication().getApplicationContext()));
            if (!dir.exists()){
                dir.mkdirs();
            }

            StringBuilder sb = new StringBuilder();
            // Append mode adds each line to the end of any existing file; the text is encoded in
            // the platform default charset, and errors are only printed.
            FileOutputStream fileStream = new FileOutputStream(filePath, true);
            try {
                sb.append(line).append("\n");
                fileStream.write(sb.toString().getBytes());
            } finally {
                fileStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
