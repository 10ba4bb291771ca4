/*
 * Static helpers for dp-to-pixel conversion, display metrics and a process-wide guard that reports
 * taps arriving within 500 ms of the previous one.
 */
package com.velvotro.paperscan.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.DisplayMetrics;

public class Utils {

    /**
     * 两次点击的最短间隔（毫秒）
     */
    private static final long DOUBLE_CLICK_INTERVAL = 500;

    /**
     * Starting at minus the interval makes the first doubleClick return false: at uptime 0, 0 -
     * (-500) = 500, which is not below 500.
     */
    private static long lastClickTime = -DOUBLE_CLICK_INTERVAL;

    /**
     * dp转px，四舍五入
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds: 11 dp at density 1.5 is 16.5, plus 0.5 gives 17.
        return (int) (dpValue * scale + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * 防止重复点击：距上一次点击不到500毫秒时返回true
     */
    public static synchronized boolean doubleClick() {
        long now = SystemClock.uptimeMillis();
        boolean isDouble = now - lastClickTime < DOUBLE_CLICK_INTERVAL;
        // The time is recorded even for a rejected tap, so taps every 300 ms keep returning true.
        lastClickTime = now;
        return isDouble;
    }
}
