/*
 * Lazily builds one fixed-size thread pool that all callers share; the synchronized getter keeps
 * two threads from creating two pools.
 */
package com.velvotro.paperscan.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局共用的线程池
 */
public class ThreadPoolFactory {

    private static ExecutorService sExecutorService;

    public static synchronized ExecutorService getInstance() {
        if (sExecutorService == null) {
            // At least two threads: one core gives 2, eight cores give 8.
            sExecutorService = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
        }
        return sExecutorService;
    }
}
