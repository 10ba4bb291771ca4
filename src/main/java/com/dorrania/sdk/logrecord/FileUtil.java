package com.dorrania.sdk.logrecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the log, setting and record files that ZipUtils packs, and removes them after a report.
 */
public class FileUtil {

    /**
     * Writes content plus a line break into dirPath/fileName, creating the folder if needed.
     *
     * @param isCover true replaces the file (logcat, setting), false appends to it (device record)
     */
    public static void write2File(String content, String dirPath, String fileName, boolean isCover) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), !isCover), StandardCharsets.UTF_8)) {
            writer.write(content + "\n");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除文件；目录连同其中的内容一起删除
     */
    public static void del(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    del(child);
                }
            }
        }
        file.delete();
    }
}
