/*
 * Fixes the creation order for subclasses: read parameters, set the layout, bind views with
 * ButterKnife, then set up views and listeners. The views are unbound when the activity is
 * destroyed.
 */
package com.velvotro.paperscan.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 页面基类：initParam → setContentView → 绑定控件 → initView → initEvent
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * 主线程Handler，子线程回调里用它刷新界面
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 先取参数（如intent里的值），initView会用到
        initParam();
        setContentView(getLayoutId());
        // Binding must follow setContentView, because the views it looks up exist only once the
        // layout is set; initView and initEvent can then use the bound fields.
        unbinder = ButterKnife.bind(this);
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * 布局id
     */
    public abstract int getLayoutId();

    /**
     * 初始化参数，在setContentView之前调用
     */
    public abstract void initParam();

    /**
     * 初始化视图，控件已绑定
     */
    public abstract void initView();

    /**
     * 初始化事件
     */
    public abstract void initEvent();
}
