/*
 * Sums the sizes of all files under a path, one directory level at a time. Each round submits
 * every directory of the current level to a four-thread pool, where getTotalAndSubDirs adds up
 * that directory's own files and returns its subdirectories. The caller collects those
 * subdirectories as the next level and ends when a round finds none. The pool is shut down however
 * the call ends.
 */
package com.velvotro.paperscan.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 多线程计算目录下所有文件的总大小
 */
public class ConcurrentTotalFileSize {

    private static final int THREAD_COUNT = 4;

    /**
     * 每个目录的统计超时时间（秒）
     */
    private static final long TIME_OUT = 100;

    /**
     * 一个目录的直接文件大小之和，以及它的子目录
     */
    private static class SubDirectoriesAndSize {
        final long size;
        final List<File> subDirectories;

        SubDirectoriesAndSize(long size, List<File> subDirectories) {
            this.size = size;
            this.subDirectories = subDirectories;
        }
    }

    /**
     * A plain file returns its own length with no subdirectories. Anything else is listed, so a
     * missing path or an unreadable directory (listFiles gives null) counts as 0.
     */
    private SubDirectoriesAndSize getTotalAndSubDirs(File file) {
        if (file.isFile()) {
            return new SubDirectoriesAndSize(file.length(), Collections.<File>emptyList());
        }
        long total = 0;
        List<File> subDirectories = new ArrayList<>();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    total += child.length();
                } else if (child.isDirectory()) {
                    subDirectories.add(child);
                }
            }
        }
        return new SubDirectoriesAndSize(total, subDirectories);
    }

    /**
     * 逐层把目录交给线程池统计，直到没有子目录；不存在的目录大小为0
     */
    public long getTotalSizeOfFilesInDir(final File file) throws InterruptedException, ExecutionException, TimeoutException {
        // A new pool is created per call and shut down in finally, so no threads outlive the call,
        // even when get throws.
        final ExecutorService service = Executors.newFixedThreadPool(THREAD_COUNT);
        try {
            long total = 0;
            List<File> directories = new ArrayList<>();
            directories.add(file);
            while (!directories.isEmpty()) {
                List<Future<SubDirectoriesAndSize>> partialResults = new ArrayList<>();
                for (final File directory : directories) {
                    partialResults.add(service.submit(() -> getTotalAndSubDirs(directory)));
                }
                // The same list is reused to collect the next level. Clearing it after the submit
                // loop avoids changing it while it is being iterated.
                directories.clear();
                for (Future<SubDirectoriesAndSize> partialResult : partialResults) {
                    // Waits up to 100 seconds per directory, in submission order. A timeout throws
                    // TimeoutException, and an exception in a task surfaces as ExecutionException,
                    // both to the caller. For example, a root holding 10- and 20-byte files plus a
                    // subfolder with a 5-byte file takes two rounds (30, then 5) and gives 35.
                    SubDirectoriesAndSize subDirectoriesAndSize = partialResult.get(TIME_OUT, TimeUnit.SECONDS);
                    directories.addAll(subDirectoriesAndSize.subDirectories);
                    total += subDirectoriesAndSize.size;
                }
            }
            return total;
        } finally {
            service.shutdown();
        }
    }
}
