/*
 * Inflates the layout id returned by initContentView, binds views with ButterKnife, then calls
 * initParams and initView, and unbinds when the view is torn down.
 */
package com.velvotro.paperscan.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Fragment基类：加载布局 → 绑定控件 → initParams → initView
 */
public abstract class BaseFragment extends Fragment
{
    private Unbinder unbinder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(initContentView(inflater, container, savedInstanceState), container, false);
        unbinder = ButterKnife.bind(this, view);
        initParams();
        initView();
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Unbinding here rather than in onDestroy matters because the fragment can outlive its
        // view and get a new one from a later onCreateView, which binds again.
        super.onDestroyView();
        if (unbinder != null)
        {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * 布局id
     */
    public abstract int initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * 初始化参数，在initView之前调用
     */
    public abstract void initParams();

    /**
     * 初始化视图，控件已绑定
     */
    public abstract void initView();
}
