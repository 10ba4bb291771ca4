/*
 * Packs a collection of files into one zip archive and reports progress to a callback. Each entry
 * gets a fixed name chosen from its file name pattern, and crash reports go under a "crash"
 * folder. zipFiles owns the output stream and walks the collection in iteration order. It hands
 * each file to zipFile, which names the entry, recurses into directories using that name as the
 * folder prefix, and copies file bytes in 1 MiB chunks.
 */
package com.dorrania.sdk.logrecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Callback for zipFiles: with three files it receives onProgress(1), onProgress(2), then
     * onSuccess, since the last file never gets onProgress.
     */
    public interface ZipCallBack {
        void onProgress(int fileCount);

        void onError(String error);
        
        void onSuccess();
    }

    /**
     * 1 MiB, used both as the output stream's buffer and as the read buffer for each file.
     */
    private static final int BUFF_SIZE = 1024 * 1024;

    /**
     * An empty collection writes an archive with no entries and fires no callback at all; a null
     * listener zips silently.
     */
    public static void zipFiles(Collection<File> resFileList, File zipFile, ZipCallBack listener) {
        try (ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile),
                BUFF_SIZE))) {
            int size = resFileList.size();
            int count = 0;
            for (File resFile : resFileList) {
                String rootPath = "";
                // Only the four crash report suffixes go under the "crash" folder; every other
                // file sits at the archive root.
                if (
                        resFile.getName().endsWith(".trace.xcrash") || 
                        resFile.getName().endsWith(".anr.xcrash") ||
                        resFile.getName().endsWith(".native.xcrash") ||
                        resFile.getName().endsWith(".java.xcrash")
                    ){
                    rootPath = "crash";
                }
                ZipUtils.zipFile(resFile, zipout, rootPath);
                ++count;
                if (count == size && listener != null) {
                    // The archive is whole once closed; a failure to close reaches onError.
                    zipout.close();
                    listener.onSuccess();
                    // Clearing the listener stops the catch block from calling onError once
                    // onSuccess has fired.
                    listener = null;
                    continue;
                } else if (listener != null) {
                    listener.onProgress(count);
                }
            }
            zipout.close();
        }
        catch (Exception e) {
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }

    private static void zipFile(File resFile, ZipOutputStream zipout, String rootpath) throws FileNotFoundException,
            IOException {
        String fileName = resFile.getName();
        String resultName = fileName;
        // The first matching rule wins and unmatched names are kept as they are; for example
        // "hg_savelog_1.log" becomes "log.txt". Two files mapping to the same name make
        // putNextEntry throw, and zipFiles reports that through onError.
        if (fileName.endsWith(".java.xcrash")) {
            resultName = "java.txt";
        } else if (fileName.endsWith(".native.xcrash")) {
            resultName = "native.txt";
        } else if (fileName.endsWith(".anr.xcrash")) {
            resultName = "anr.txt";
        } else if (fileName.endsWith(".trace.xcrash")) {
            resultName = "trace.txt";
        } else if (fileName.startsWith("hg_savelog_") && fileName.endsWith(".log")) {
            resultName = "log.txt";
        } else if (fileName.startsWith("hg_setting_") && fileName.endsWith(".log")) {
            resultName = "setting.json";
        } else if (fileName.startsWith("hg_devicerecord_")) {
            resultName = "record.txt";
        } else if (fileName.endsWith(".jpg")) {
            resultName = "img.jpg";
        } else if (fileName.endsWith(".tif")) {
            resultName = "img.tif";
        }
        // A blank root adds no separator, so a java crash file under root "crash" becomes "crash"
        // + File.separator + "java.txt".
        resultName = rootpath + (rootpath.trim().length() == 0 ? "" : File.separator) + resultName;
        // Reinterprets the name by decoding its ISO-8859-1 bytes as GB2312.
        resultName = new String(resultName.getBytes("8859_1"), "GB2312");
        if (resFile.isDirectory()) {
            // A directory adds no entry of its own; its renamed path becomes the prefix for each
            // child.
            for (File file : resFile.listFiles()) {
                ZipUtils.zipFile(file, zipout, resultName);
            }
        } else {
            byte[] buffer = new byte[BUFF_SIZE];
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(resFile), BUFF_SIZE)) {
                zipout.putNextEntry(new ZipEntry(resultName));
                int realLength;
                while ((realLength = in.read(buffer)) != -1) {
                    zipout.write(buffer, 0, realLength);
                }
            }
            zipout.flush();
            zipout.closeEntry();
        }
    }
}
