/*
 * Installs itself as the process-wide default uncaught exception handler and keeps the previous
 * handler. On a crash it logs the message and shows a toast from a new thread. It then waits two
 * seconds and kills its own process.
 */
package com.velvotro.paperscan.model;

import android.os.Looper;

import com.velvotro.paperscan.MyApp;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.ToastUtil;

/**
 * 捕获程序crash的工具类
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Log的tag
     */
    private static final String TAG = CrashHandler.class.getSimpleName();
    /** 系统默认的UncaughtException处理类 */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Constructing an instance installs it immediately. The saved handler is whatever was the
     * default before, possibly null.
     */
    public CrashHandler() {
        // 获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /** 当UncaughtException发生时会转入该函数来处理 */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LogUtils.error(TAG, throwable.getMessage());
        try {
            String tip = "很抱歉，程序出现异常，即将退出。"; // 异常提示
            // OutOfMemoryError gets its own tip text, and every other throwable gets the generic
            // text.
            if (throwable instanceof OutOfMemoryError) { // 如果内存溢出
                tip = "很抱歉，程序内存溢出崩溃，即将退出。";
            }

            final String tipFinal = tip;
            Thread toastThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The crashing thread may be the main thread, so the toast runs on a new
                        // thread that prepares its own Looper and loops on it so the toast can be
                        // displayed.
                        Looper.prepare();

                        ToastUtil.showToast(MyApp.getApplication(), tipFinal);
                        Looper.loop();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            toastThread.setName(TAG);
            toastThread.start();
            // 等待提示显示后再退出
            Thread.sleep(2000);

            // 退出程序
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);

        } catch (Exception e) {
            LogUtils.error(TAG, e.getMessage());
        }

        // 交给系统默认的异常处理器
        if (mDefaultHandler != null) {
            // Once the process is killed, nothing here runs. This delegation is reached when the
            // sleep is interrupted or another exception escapes the try block.
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }

}
