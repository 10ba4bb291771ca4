/*
 * Connects ScanInfoListActivity's annotated fields to views found under a root view, and clears
 * them again on unbind. The one-argument constructor uses the activity window's decor view as that
 * root. Each lookup requires the view to exist with the expected type, and the description string
 * names the field in the error if it does not. The return button gets a debouncing click listener
 * that calls closePage.
 */
package com.velvotro.paperscan.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velvotro.paperscan.R;

public class ScanInfoListActivity_ViewBinding implements Unbinder {
  private ScanInfoListActivity target;

  /**
   * Kept so unbind can remove the click listener after the activity's field has been cleared.
   */
  private View returnBtnView;

  public ScanInfoListActivity_ViewBinding(ScanInfoListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ScanInfoListActivity_ViewBinding(final ScanInfoListActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.returnBtn, "field 'returnBtn' and method 'closePage'");
    target.returnBtn = Utils.castView(view, R.id.returnBtn, "field 'returnBtn'", ImageButton.class);
    returnBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closePage();
      }
    });
    target.tableHeadRl = Utils.findRequiredViewAsType(source, R.id.tableHeadRl, "field 'tableHeadRl'", RelativeLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'emptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    ScanInfoListActivity target = this.target;
    // target is nulled on the first call, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.returnBtn = null;
    target.tableHeadRl = null;
    target.recyclerView = null;
    target.emptyView = null;

    returnBtnView.setOnClickListener(null);
    returnBtnView = null;
  }
}
