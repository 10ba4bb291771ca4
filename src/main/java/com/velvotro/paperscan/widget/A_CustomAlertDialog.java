/*
 * Wraps a title-less Dialog built from dialog_custom_alert with a transparent window background.
 * It shows optional title and message text, an optional custom content view, and a bottom bar
 * holding either a left/right pair or a single button. Setters change view text, listeners and
 * three button flags, and every button change ends in refreshButtons, which derives all button,
 * divider and bar visibility from those flags plus showButtons. setWidth only stores the width,
 * and show applies it. reset returns an instance to its empty state so it can be reused.
 */
package com.velvotro.paperscan.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.paperscan.R;

/**
 * 通用提示框：标题、内容或自定义View，底部左右两个按钮或一个按钮。
 * 设置方法都返回自身，可以链式调用；点击按钮不会自动关闭，由调用方dismiss。
 */
public class A_CustomAlertDialog {

    private final Dialog dialog;
    private final TextView titleTv;
    private final TextView messageTv;
    private final FrameLayout contentFl;
    private final LinearLayout buttonsLl;
    private final TextView leftBtn;
    private final TextView rightBtn;
    private final View buttonDivider;
    private final TextView oneBtn;

    /**
     * The setters keep the pair and the single button exclusive, while left and right can each be
     * set alone.
     */
    private boolean hasLeftButton;
    private boolean hasRightButton;
    private boolean hasOneButton;
    /**
     * Lets a custom view hide the bar even when buttons are set.
     */
    private boolean showButtons = true;
    /**
     * Pixel width applied in show; 0 or less keeps the layout's own width.
     */
    private int width;

    public A_CustomAlertDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_alert);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        titleTv = dialog.findViewById(R.id.tv_dialog_title);
        messageTv = dialog.findViewById(R.id.tv_dialog_message);
        contentFl = dialog.findViewById(R.id.fl_dialog_content);
        buttonsLl = dialog.findViewById(R.id.ll_dialog_buttons);
        leftBtn = dialog.findViewById(R.id.btn_dialog_left);
        rightBtn = dialog.findViewById(R.id.btn_dialog_right);
        buttonDivider = dialog.findViewById(R.id.v_dialog_button_divider);
        oneBtn = dialog.findViewById(R.id.btn_dialog_one);
        // reset writes to every view looked up above, so it has to come after them.
        reset();
    }

    /**
     * 清空标题、内容、自定义View和按钮，恢复默认宽度
     */
    public A_CustomAlertDialog reset() {
        setTitle(null);
        setMessage(null);
        contentFl.removeAllViews();
        contentFl.setVisibility(View.GONE);
        leftBtn.setOnClickListener(null);
        rightBtn.setOnClickListener(null);
        oneBtn.setOnClickListener(null);
        hasLeftButton = false;
        hasRightButton = false;
        hasOneButton = false;
        showButtons = true;
        width = 0;
        // reset also restores cancelling by the back key and by touching outside.
        setIsCancel(true);
        refreshButtons();
        return this;
    }

    public A_CustomAlertDialog setTitle(String title) {
        titleTv.setText(title);
        // TextUtils.isEmpty treats null and "" alike, so reset's null hides the title.
        titleTv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public A_CustomAlertDialog setMessage(String message) {
        messageTv.setText(message);
        messageTv.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    public A_CustomAlertDialog setLeftButton(String text, View.OnClickListener listener) {
        leftBtn.setText(text);
        leftBtn.setOnClickListener(listener);
        hasLeftButton = true;
        // Choosing a side button drops the single button while the other side keeps its state, so
        // left then right shows both with the divider between them.
        hasOneButton = false;
        refreshButtons();
        return this;
    }

    public A_CustomAlertDialog setRightButton(String text, View.OnClickListener listener) {
        rightBtn.setText(text);
        rightBtn.setOnClickListener(listener);
        hasRightButton = true;
        hasOneButton = false;
        refreshButtons();
        return this;
    }

    /**
     * 只显示一个按钮（替换左右按钮）
     */
    public A_CustomAlertDialog showOneButton(String text, View.OnClickListener listener) {
        oneBtn.setText(text);
        oneBtn.setOnClickListener(listener);
        // Clears both side flags, so an earlier pair is hidden; their old texts and listeners stay
        // on those views until set again.
        hasOneButton = true;
        hasLeftButton = false;
        hasRightButton = false;
        refreshButtons();
        return this;
    }

    /**
     * 是否可以通过返回键和点击外部关闭
     */
    public A_CustomAlertDialog setIsCancel(boolean isCancel) {
        dialog.setCancelable(isCancel);
        dialog.setCanceledOnTouchOutside(isCancel);
        return this;
    }

    public A_CustomAlertDialog setCancelable(boolean cancelable) {
        // Unlike setIsCancel, this leaves touch-outside cancelling as it was.
        dialog.setCancelable(cancelable);
        return this;
    }

    /**
     * 对话框宽度，单位px；不大于0时用默认宽度
     */
    public A_CustomAlertDialog setWidth(int width) {
        this.width = width;
        return this;
    }

    /**
     * 用自定义View作为内容，宽高为包裹
     *
     * @param showButtons 是否显示底部按钮栏
     */
    public A_CustomAlertDialog setView(View view, boolean showButtons) {
        return setView(view, showButtons, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 用自定义View作为内容
     *
     * @param showButtons 是否显示底部按钮栏
     * @param width       内容宽度，px，或 -1 (MATCH_PARENT) / -2 (WRAP_CONTENT)
     * @param height      内容高度，同上
     */
    public A_CustomAlertDialog setView(View view, boolean showButtons, int width, int height) {
        contentFl.removeAllViews();
        // Earlier content is removed first, so contentFl never holds more than one custom view.
        contentFl.addView(view, new FrameLayout.LayoutParams(width, height));
        contentFl.setVisibility(View.VISIBLE);
        this.showButtons = showButtons;
        refreshButtons();
        return this;
    }

    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        // Width is applied after dialog.show and only when it is positive; the height always wraps
        // its content.
        if (width > 0 && window != null) {
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    private void refreshButtons() {
        leftBtn.setVisibility(hasLeftButton ? View.VISIBLE : View.GONE);
        rightBtn.setVisibility(hasRightButton ? View.VISIBLE : View.GONE);
        // The divider shows only when both side buttons show.
        buttonDivider.setVisibility(hasLeftButton && hasRightButton ? View.VISIBLE : View.GONE);
        oneBtn.setVisibility(hasOneButton ? View.VISIBLE : View.GONE);
        boolean anyButton = hasLeftButton || hasRightButton || hasOneButton;
        // The whole bar hides when showButtons is false or no flag is set; for example, setView(v,
        // false) after setLeftButton keeps the left button visible inside a hidden bar.
        buttonsLl.setVisibility(showButtons && anyButton ? View.VISIBLE : View.GONE);
    }
}
