/*
 * Looks up SystemSettingActivity's return button, menu list and fragment container under a root
 * view and assigns them to its fields, failing if any is missing or of another type. unbind nulls
 * those fields and throws if called a second time.
 */
package com.velvotro.paperscan.view.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvotro.paperscan.R;

public class SystemSettingActivity_ViewBinding implements Unbinder {
  private SystemSettingActivity target;

  /**
   * The root is the window's decor view, so the activity's layout must already be set, or the
   * required lookups fail.
   */
  public SystemSettingActivity_ViewBinding(SystemSettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SystemSettingActivity_ViewBinding(SystemSettingActivity target, View source) {
    this.target = target;

    target.returnBtn = Utils.findRequiredViewAsType(source, R.id.returnBtn, "field 'returnBtn'", ImageButton.class);
    target.leftListView = Utils.findRequiredViewAsType(source, R.id.leftListView, "field 'leftListView'", ListView.class);
    target.mLlContainer = Utils.findRequiredViewAsType(source, R.id.ll_container, "field 'mLlContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SystemSettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.returnBtn = null;
    target.leftListView = null;
    target.mLlContainer = null;
  }
}
