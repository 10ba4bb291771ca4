/*
 * Connects each bound field of ScanDetailActivity to the view with the matching id under a root
 * view, which is the window's decor view by default. It also wires the return and re-upload
 * buttons to closePage and reUpload through debouncing click listeners. unbind reverses all of it:
 * it clears the target's fields and detaches the two listeners, and a second call throws.
 */
package com.velvotro.paperscan.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velvotro.paperscan.R;

public class ScanDetailActivity_ViewBinding implements Unbinder {
  private ScanDetailActivity target;

  /**
   * The return button, kept so unbind can remove its click listener.
   */
  private View view7f080160;

  /**
   * The re-upload button, kept for the same reason.
   */
  private View view7f08015d;

  public ScanDetailActivity_ViewBinding(ScanDetailActivity target) {
    // Without an explicit root, views are looked up under the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public ScanDetailActivity_ViewBinding(final ScanDetailActivity target, View source) {
    this.target = target;

    View view;
    target.rootRl = Utils.findRequiredViewAsType(source, R.id.rootRl, "field 'rootRl'", RelativeLayout.class);
    target.titleRl = Utils.findRequiredViewAsType(source, R.id.titleRl, "field 'titleRl'", RelativeLayout.class);
    // Looked up as a plain View first, because the same view is both cast into the field and given
    // the click listener.
    view = Utils.findRequiredView(source, R.id.returnBtn, "field 'returnBtn' and method 'closePage'");
    target.returnBtn = Utils.castView(view, R.id.returnBtn, "field 'returnBtn'", ImageButton.class);
    view7f080160 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closePage();
      }
    });
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.titleTv, "field 'titleTv'", TextView.class);
    target.countTv = Utils.findRequiredViewAsType(source, R.id.countTv, "field 'countTv'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    // emptyView is declared as a plain View, so no cast is needed.
    target.emptyView = Utils.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
    target.operationRl = Utils.findRequiredViewAsType(source, R.id.operationRl, "field 'operationRl'", RelativeLayout.class);
    target.failedTipLl = Utils.findRequiredViewAsType(source, R.id.failedTipLl, "field 'failedTipLl'", LinearLayout.class);
    target.failedNumTv = Utils.findRequiredViewAsType(source, R.id.failedNumTv, "field 'failedNumTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.reUploadBtn, "field 'reUploadBtn' and method 'reUpload'");
    target.reUploadBtn = Utils.castView(view, R.id.reUploadBtn, "field 'reUploadBtn'", Button.class);
    view7f08015d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reUpload();
      }
    });
    target.uploadingLl = Utils.findRequiredViewAsType(source, R.id.uploadingLl, "field 'uploadingLl'", LinearLayout.class);
    target.uploadingIv = Utils.findRequiredViewAsType(source, R.id.uploadingIv, "field 'uploadingIv'", ImageView.class);
    target.uploadingCountTv = Utils.findRequiredViewAsType(source, R.id.uploadingCountTv, "field 'uploadingCountTv'", TextView.class);
  }

  @Override
  public void unbind() {
    ScanDetailActivity target = this.target;
    // A second unbind finds target already null and throws instead of clearing anything twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before the fields are cleared, so an unbind that fails partway through
    // cannot be retried.
    this.target = null;

    target.rootRl = null;
    target.titleRl = null;
    target.returnBtn = null;
    target.titleTv = null;
    target.countTv = null;
    target.recyclerView = null;
    target.emptyView = null;
    target.operationRl = null;
    target.failedTipLl = null;
    target.failedNumTv = null;
    target.reUploadBtn = null;
    target.uploadingLl = null;
    target.uploadingIv = null;
    target.uploadingCountTv = null;

    // Removing the listeners stops clicks after unbinding from reaching an activity whose fields
    // are now null.
    view7f080160.setOnClickListener(null);
    view7f080160 = null;
    view7f08015d.setOnClickListener(null);
    view7f08015d = null;
  }
}
