/*
 * Shows short, long or centered toasts through one shared Toast, so a new message replaces the one
 * on screen instead of queuing behind it; empty or null text is ignored.
 */
package com.velvotro.paperscan.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Created on first use and kept in a static field; each call resets its text and duration
     * before showing it.
     */
    static Toast toast;

    public static void showToast(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (toast == null) {
            // The Toast is created with the application context, as it is kept for all later
            // calls.
            toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToastLong(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
        }
        toast.setText(text);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
    public static void showCenterToast(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.setDuration(Toast.LENGTH_SHORT);
        // The center gravity stays on the shared Toast for later calls, because the other methods
        // do not set gravity.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The Toast reference is kept after cancelling, so the next show call reuses it.
     */
    public static void cancelToast(){
        if(toast!=null){
            toast.cancel();
        }
    }
}
