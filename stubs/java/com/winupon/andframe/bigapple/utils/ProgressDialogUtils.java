// Stand-in for the bigapple framework's ProgressDialogUtils (not served by any registry): one
// android.app.ProgressDialog at a time, shown while a request runs and dismissed when it ends.
package com.winupon.andframe.bigapple.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class ProgressDialogUtils {

    private static final String TAG = "ProgressDialogUtils";

    /** The dialog on screen (shared by every instance, so a later instance can dismiss it). */
    private static ProgressDialog current;

    private final Context context;

    private ProgressDialogUtils(Context context) {
        this.context = context;
    }

    /** A helper bound to the context the dialog is shown in (an Activity to get a window). */
    public static ProgressDialogUtils instance(Context context) {
        return new ProgressDialogUtils(context);
    }

    /**
     * Shows a spinning progress dialog with the message. If one is already showing in the same
     * context its message and cancelability are updated; one in another context is replaced.
     * Runs on the main thread (posted there when called from another thread).
     */
    public void show(final String message, final boolean cancelable) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                showNow(message, cancelable);
            }
        });
    }

    /** Dismisses the dialog on screen, if any, on the given handler's thread (main when null). */
    public void dismiss(Handler handler) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                dismissNow();
            }
        };
        Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == h.getLooper()) {
            r.run();
        } else {
            h.post(r);
        }
    }

    private void showNow(String message, boolean cancelable) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        synchronized (ProgressDialogUtils.class) {
            ProgressDialog dialog = current;
            if (dialog != null && dialog.isShowing() && sameContext(dialog)) {
                dialog.setMessage(message);
                dialog.setCancelable(cancelable);
                return;
            }
            dismissNow();
            try {
                dialog = new ProgressDialog(context);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setIndeterminate(true);
                dialog.setMessage(message);
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                current = dialog;
            } catch (RuntimeException e) {
                // e.g. a non-Activity context has no window token to show a dialog in
                Log.w(TAG, "cannot show progress dialog: " + e);
                current = null;
            }
        }
    }

    private boolean sameContext(ProgressDialog dialog) {
        Context c = dialog.getContext();
        while (c instanceof android.content.ContextWrapper) {
            if (c == context) {
                return true;
            }
            Context base = ((android.content.ContextWrapper) c).getBaseContext();
            if (base == c) {
                break;
            }
            c = base;
        }
        return c == context;
    }

    private static void dismissNow() {
        synchronized (ProgressDialogUtils.class) {
            ProgressDialog dialog = current;
            current = null;
            if (dialog == null) {
                return;
            }
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (RuntimeException e) {
                // the window may already be gone with its activity
                Log.w(TAG, "cannot dismiss progress dialog: " + e);
            }
        }
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
