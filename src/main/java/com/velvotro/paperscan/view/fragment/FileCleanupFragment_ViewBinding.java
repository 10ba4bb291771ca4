/*
 * Binds FileCleanupFragment's view fields to layout views by id and sends clicks on the fileClean
 * view to fileCleanUp. Each typed lookup throws IllegalStateException if the id is missing or the
 * view has another type; dividerView and bgView are taken as plain View. unbind works once: it
 * nulls target first, then every bound field, and then removes the click listener.
 */
package com.velvotro.paperscan.view.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velvotro.paperscan.R;
import com.velvotro.paperscan.widget.MyCircleProgressView;

public class FileCleanupFragment_ViewBinding implements Unbinder
{
    private FileCleanupFragment target;

    /**
     * Kept so unbind can remove the click listener from the same view object.
     */
    private View fileCleanView;

    public FileCleanupFragment_ViewBinding(final FileCleanupFragment target, View source)
    {
        this.target = target;

        target.sizeTv = Utils.findRequiredViewAsType(source, R.id.sizeTv, "field 'sizeTv'", TextView.class);
        target.sizeUnitTv = Utils.findRequiredViewAsType(source, R.id.sizeUnitTv, "field 'sizeUnitTv'", TextView.class);
        target.progressCircleView = Utils.findRequiredViewAsType(source, R.id.progress_circle, "field 'progressCircleView'", MyCircleProgressView.class);
        // Looked up once as a View so the same object serves both the cast field and the listener.
        View view = Utils.findRequiredView(source, R.id.fileClean, "field 'fileClean' and method 'fileCleanUp'");
        target.fileClean = Utils.castView(view, R.id.fileClean, "field 'fileClean'", TextView.class);
        fileCleanView = view;
        // DebouncingOnClickListener ignores repeat clicks that arrive in quick succession, so one
        // tap starts one fileCleanUp call.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View p0)
            {
                target.fileCleanUp();
            }
        });
        target.dialogLl = Utils.findRequiredViewAsType(source, R.id.dialogLl, "field 'dialogLl'", LinearLayout.class);
        target.dialogIv = Utils.findRequiredViewAsType(source, R.id.dialogIv, "field 'dialogIv'", ImageView.class);
        target.dialogTv = Utils.findRequiredViewAsType(source, R.id.dialogTv, "field 'dialogTv'", TextView.class);
        target.dividerView = Utils.findRequiredView(source, R.id.dividerView, "field 'dividerView'");
        target.bgView = Utils.findRequiredView(source, R.id.bgView, "field 'bgView'");
    }

    @Override
    public void unbind()
    {
        FileCleanupFragment target = this.target;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.sizeTv = null;
        target.sizeUnitTv = null;
        target.progressCircleView = null;
        target.fileClean = null;
        target.dialogLl = null;
        target.dialogIv = null;
        target.dialogTv = null;
        target.dividerView = null;
        target.bgView = null;

        // Removing the listener means a later click can no longer reach the unbound fragment.
        fileCleanView.setOnClickListener(null);
        fileCleanView = null;
    }
}
