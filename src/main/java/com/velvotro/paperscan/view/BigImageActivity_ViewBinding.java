/*
 * Finds the five views BigImageActivity uses by id under a root view and writes them into its
 * fields, following the ButterKnife Unbinder contract; unbind sets those fields back to null.
 */
package com.velvotro.paperscan.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvotro.paperscan.R;

public class BigImageActivity_ViewBinding implements Unbinder {
  private BigImageActivity target;

  @UiThread
  public BigImageActivity_ViewBinding(BigImageActivity target) {
    // Without an explicit root, the window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BigImageActivity_ViewBinding(BigImageActivity target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is absent or the view has another
    // type.
    target.mTvPicCount = Utils.findRequiredViewAsType(source, R.id.tv_picCount, "field 'mTvPicCount'", TextView.class);
    target.mViewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewpager'", ViewPager2.class);
    target.mTvPicIndex = Utils.findRequiredViewAsType(source, R.id.tv_picIndex, "field 'mTvPicIndex'", TextView.class);
    target.mLlNextPic = Utils.findRequiredViewAsType(source, R.id.ll_nextPic, "field 'mLlNextPic'", LinearLayout.class);
    target.mLlPrePic = Utils.findRequiredViewAsType(source, R.id.ll_prePic, "field 'mLlPrePic'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BigImageActivity target = this.target;
    // A second call finds target null and throws, so a binding can be cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvPicCount = null;
    target.mViewpager = null;
    target.mTvPicIndex = null;
    target.mLlNextPic = null;
    target.mLlPrePic = null;
  }
}
