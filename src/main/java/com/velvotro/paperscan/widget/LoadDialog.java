/*
 * Keeps at most one loading dialog, built from dialog_load, in a static field. show dismisses and
 * forgets any earlier one before it builds and shows a new one. dismiss closes the current one.
 */
package com.velvotro.paperscan.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.velvotro.paperscan.R;

/**
 * 全局唯一的加载框：转圈加一行文字
 */
public class LoadDialog {

    private static Dialog sDialog;

    /**
     * 显示加载框，已有的会先关掉
     *
     * @param isCancel 能否用返回键关闭
     */
    public static void show(Context context, String message, boolean isCancel) {
        dismiss(context);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_load);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView messageTv = dialog.findViewById(R.id.tv_load_message);
        messageTv.setText(message);
        dialog.setCancelable(isCancel);
        // Touching outside never closes it; isCancel decides only whether the back key does.
        dialog.setCanceledOnTouchOutside(false);
        sDialog = dialog;
        dialog.show();
    }

    public static void dismiss(Context context) {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            // Cleared even when the dialog was already hidden, so a later dismiss does nothing;
            // the context argument is not used.
            sDialog = null;
        }
    }
}
