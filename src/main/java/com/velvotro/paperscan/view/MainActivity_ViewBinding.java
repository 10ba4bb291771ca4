/*
 * Connects MainActivity to its layout. The constructor finds each view by id under a root view and
 * stores it in one of the activity's fields. Thirteen of those views also get a debounced click
 * listener that calls a method on the activity. This object keeps those thirteen views in its own
 * fields so that unbind can detach their listeners. unbind nulls every activity field it set,
 * removes the listeners and drops its activity reference, and it throws if called a second time.
 */
package com.velvotro.paperscan.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velvotro.paperscan.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set to null in unbind, where a null value marks the binding as already released.
   */
  private MainActivity target;

  /**
   * Each view field below keeps one clickable view, so unbind can remove its listener after the
   * activity's own field has been nulled.
   */
  private View view7f0801f6;

  private View view7f08016f;

  private View view7f08008c;

  private View view7f08015d;

  private View view7f08007d;

  private View view7f080077;

  private View view7f080101;

  private View view7f080100;

  private View view7f0800fc;

  private View view7f080102;

  private View view7f080167;

  private View view7f08018d;

  private View view7f08018c;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // The whole window decor view is searched when no root is given.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * target is final so the anonymous listeners can call methods on it.
   */
  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    // Reused for every view that needs both a field and a click listener.
    View view;
    target.rightRl = Utils.findRequiredViewAsType(source, R.id.rightRl, "field 'rightRl'", RelativeLayout.class);
    target.mainRl = Utils.findRequiredViewAsType(source, R.id.mainRl, "field 'mainRl'", RelativeLayout.class);
    // For clickable views, findRequiredView and castView run separately, so the untyped View can
    // be kept in a field and also given a listener. The description names the field and the method
    // for the error raised when the id is missing or the type is wrong.
    view = Utils.findRequiredView(source, R.id.tv_update, "field 'updateTv' and method 'showFPGADialog'");
    target.updateTv = Utils.castView(view, R.id.tv_update, "field 'updateTv'", TextView.class);
    view7f0801f6 = view;
    // DebouncingOnClickListener drops a click that comes before it re-enables itself on the main
    // thread, so a fast double tap calls showFPGADialog once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showFPGADialog();
      }
    });
    target.warnRl = Utils.findRequiredViewAsType(source, R.id.warnRl, "field 'warnRl'", RelativeLayout.class);
    target.warnIv = Utils.findRequiredViewAsType(source, R.id.warnIv, "field 'warnIv'", ImageView.class);
    target.warnTv = Utils.findRequiredViewAsType(source, R.id.warnTv, "field 'warnTv'", TextView.class);
    target.statusTv = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'statusTv'", TextView.class);
    // scanBtn is a RelativeLayout, not a Button, and castView checks against that type.
    view = Utils.findRequiredView(source, R.id.scanBtn, "field 'scanBtn' and method 'startScan'");
    target.scanBtn = Utils.castView(view, R.id.scanBtn, "field 'scanBtn'", RelativeLayout.class);
    view7f08016f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startScan();
      }
    });
    target.scanTv = Utils.findRequiredViewAsType(source, R.id.scanTv, "field 'scanTv'", TextView.class);
    target.scanRl = Utils.findRequiredViewAsType(source, R.id.scanRl, "field 'scanRl'", RelativeLayout.class);
    target.titleRl = Utils.findRequiredViewAsType(source, R.id.titleRl, "field 'titleRl'", RelativeLayout.class);
    target.networkErrorTv = Utils.findRequiredViewAsType(source, R.id.networkErrorTv, "field 'networkErrorTv'", TextView.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.titleTv, "field 'titleTv'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    // The four buttons that follow each call their own method on the activity: deleteAllResult,
    // reUpload, continueScan and completeScan.
    view = Utils.findRequiredView(source, R.id.deleteAllBtn, "field 'deleteAllBtn' and method 'deleteAllResult'");
    target.deleteAllBtn = Utils.castView(view, R.id.deleteAllBtn, "field 'deleteAllBtn'", Button.class);
    view7f08008c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteAllResult();
      }
    });
    view = Utils.findRequiredView(source, R.id.reUploadBtn, "field 'reUploadBtn' and method 'reUpload'");
    target.reUploadBtn = Utils.castView(view, R.id.reUploadBtn, "field 'reUploadBtn'", Button.class);
    view7f08015d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reUpload();
      }
    });
    view = Utils.findRequiredView(source, R.id.continueScanBtn, "field 'continueScanBtn' and method 'continueScan'");
    target.continueScanBtn = Utils.castView(view, R.id.continueScanBtn, "field 'continueScanBtn'", Button.class);
    view7f08007d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueScan();
      }
    });
    view = Utils.findRequiredView(source, R.id.completeBtn, "field 'completeBtn' and method 'completeScan'");
    target.completeBtn = Utils.castView(view, R.id.completeBtn, "field 'completeBtn'", Button.class);
    view7f080077 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.completeScan();
      }
    });
    target.leftLl = Utils.findRequiredViewAsType(source, R.id.leftLl, "field 'leftLl'", LinearLayout.class);
    // Ids and field names need not match, as with ll_reset bound to resetLl. Error messages show
    // the field name from the description string.
    view = Utils.findRequiredView(source, R.id.ll_reset, "field 'resetLl' and method 'reset'");
    target.resetLl = Utils.castView(view, R.id.ll_reset, "field 'resetLl'", LinearLayout.class);
    view7f080101 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reset();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_pull_paper, "field 'pullPaperLl' and method 'pullPaper'");
    target.pullPaperLl = Utils.castView(view, R.id.ll_pull_paper, "field 'pullPaperLl'", LinearLayout.class);
    view7f080100 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pullPaper();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_clear_error, "field 'clearErrorLl' and method 'clearError'");
    target.clearErrorLl = Utils.castView(view, R.id.ll_clear_error, "field 'clearErrorLl'", LinearLayout.class);
    view7f0800fc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearError();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_system_setting, "field 'systemSettingLl' and method 'systemSetting'");
    target.systemSettingLl = Utils.castView(view, R.id.ll_system_setting, "field 'systemSettingLl'", LinearLayout.class);
    view7f080102 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.systemSetting();
      }
    });
    // rl_upload_list is bound as a RelativeLayout even though the field is called uploadListLl.
    view = Utils.findRequiredView(source, R.id.rl_upload_list, "field 'uploadListLl' and method 'goScanList'");
    target.uploadListLl = Utils.castView(view, R.id.rl_upload_list, "field 'uploadListLl'", RelativeLayout.class);
    view7f080167 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goScanList();
      }
    });
    // failedNumView gets no listener, so only the activity field holds it.
    target.failedNumView = Utils.findRequiredViewAsType(source, R.id.failedNumTv, "field 'failedNumView'", TextView.class);
    // This layout and the image button bound next both call showOrHideDrawerLayout. Each keeps its
    // own listener field, so unbind clears both.
    view = Utils.findRequiredView(source, R.id.showDrawerRl, "field 'showDrawerRl' and method 'showOrHideDrawerLayout'");
    target.showDrawerRl = Utils.castView(view, R.id.showDrawerRl, "field 'showDrawerRl'", RelativeLayout.class);
    view7f08018d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showOrHideDrawerLayout();
      }
    });
    view = Utils.findRequiredView(source, R.id.showDrawerIb, "field 'drawerBtn' and method 'showOrHideDrawerLayout'");
    target.drawerBtn = Utils.castView(view, R.id.showDrawerIb, "field 'drawerBtn'", ImageButton.class);
    view7f08018c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showOrHideDrawerLayout();
      }
    });
    // The last two views are display-only, so this object stores no field for them.
    target.scanIngIv = Utils.findRequiredViewAsType(source, R.id.scanIngIv, "field 'scanIngIv'", ImageView.class);
    target.scanCountTv = Utils.findRequiredViewAsType(source, R.id.scanCountTv, "field 'scanCountTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Reading target into a local first lets the method null the field and still clear the
    // activity's views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these lines the activity's bound fields are null, so activity code that touches them
    // after unbind would hit a NullPointerException.
    target.rightRl = null;
    target.mainRl = null;
    target.updateTv = null;
    target.warnRl = null;
    target.warnIv = null;
    target.warnTv = null;
    target.statusTv = null;
    target.scanBtn = null;
    target.scanTv = null;
    target.scanRl = null;
    target.titleRl = null;
    target.networkErrorTv = null;
    target.titleTv = null;
    target.recyclerView = null;
    target.deleteAllBtn = null;
    target.reUploadBtn = null;
    target.continueScanBtn = null;
    target.completeBtn = null;
    target.leftLl = null;
    target.resetLl = null;
    target.pullPaperLl = null;
    target.clearErrorLl = null;
    target.systemSettingLl = null;
    target.uploadListLl = null;
    target.failedNumView = null;
    target.showDrawerRl = null;
    target.drawerBtn = null;
    target.scanIngIv = null;
    target.scanCountTv = null;

    // Removing each listener drops the reference to the activity that the anonymous listener still
    // holds. unbind expects the constructor to have set every one of these fields.
    view7f0801f6.setOnClickListener(null);
    view7f0801f6 = null;
    view7f08016f.setOnClickListener(null);
    view7f08016f = null;
    view7f08008c.setOnClickListener(null);
    view7f08008c = null;
    view7f08015d.setOnClickListener(null);
    view7f08015d = null;
    view7f08007d.setOnClickListener(null);
    view7f08007d = null;
    view7f080077.setOnClickListener(null);
    view7f080077 = null;
    view7f080101.setOnClickListener(null);
    view7f080101 = null;
    view7f080100.setOnClickListener(null);
    view7f080100 = null;
    view7f0800fc.setOnClickListener(null);
    view7f0800fc = null;
    view7f080102.setOnClickListener(null);
    view7f080102 = null;
    view7f080167.setOnClickListener(null);
    view7f080167 = null;
    view7f08018d.setOnClickListener(null);
    view7f08018d = null;
    view7f08018c.setOnClickListener(null);
    view7f08018c = null;
  }
}
