/*
 * Copies bundled Android assets onto the file system. copyFilesFromAssets asks the AssetManager to
 * list the given path and treats a non-empty listing as a folder, calling itself for each entry
 * with matching asset and destination paths. Otherwise it opens the path as a single file and
 * streams it to destDir. Each call has its own try/catch, so an IOException ends only that call
 * and prints its stack trace.
 */
package com.dorrania.sdk;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtils {

    /**
     * Copies an assets folder, with its subfolders, into destDir. A single asset file is copied to
     * destDir as that file. A missing asset copies nothing.
     */
    public static void copyFilesFromAssets(Context context, String assetDir, String destDir) {
        AssetManager assetManager = context.getAssets();
        try {
            // A file and a missing path both list as empty, and so does an empty asset folder, so
            // all three reach the else branch. For a missing path or an empty folder, open throws,
            // and no file or folder is created.
            String[] names = assetManager.list(assetDir);
            if (names != null && names.length > 0) {
                // 目录：逐个复制子项
                File dir = new File(destDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                for (String name : names) {
                    // Entry paths are joined with "/". For example, assetDir "fonts" with entry
                    // "a.ttf" copies to destDir + "/a.ttf". A failure inside one entry is caught
                    // in that entry's call, so its siblings are still copied.
                    copyFilesFromAssets(context, assetDir + "/" + name, destDir + "/" + name);
                }
            } else {
                // 文件（不存在时open抛异常，不复制）
                InputStream in = assetManager.open(assetDir);
                try {
                    File file = new File(destDir);
                    // getParentFile is null for a bare relative name, and then there is no folder
                    // to create.
                    if (file.getParentFile() != null && !file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        // read returns -1 at end of stream, and only the len bytes just read are
                        // written, so a short last read doesn't write stale buffer bytes.
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                } finally {
                    // The stream from open is closed even if creating the output file throws.
                    in.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
