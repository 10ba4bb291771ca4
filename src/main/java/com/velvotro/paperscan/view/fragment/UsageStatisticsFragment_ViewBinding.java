/*
 * Binds UsageStatisticsFragment's eight TextView fields to their layout views by id, and each
 * lookup throws IllegalStateException when an id is missing or not a TextView. unbind sets target
 * to null before clearing the fields, so it works once and a second call throws.
 */
package com.velvotro.paperscan.view.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvotro.paperscan.R;

public class UsageStatisticsFragment_ViewBinding implements Unbinder
{
    private UsageStatisticsFragment target;

    public UsageStatisticsFragment_ViewBinding(UsageStatisticsFragment target, View source)
    {
        this.target = target;

        target.scan_count = Utils.findRequiredViewAsType(source, R.id.scan_count, "field 'scan_count'", TextView.class);
        target.cuo_count = Utils.findRequiredViewAsType(source, R.id.cuo_count, "field 'cuo_count'", TextView.class);
        target.cuofail_count = Utils.findRequiredViewAsType(source, R.id.cuofail_count, "field 'cuofail_count'", TextView.class);
        target.jamOut_count = Utils.findRequiredViewAsType(source, R.id.jamOut_count, "field 'jamOut_count'", TextView.class);
        target.doubleNum_count = Utils.findRequiredViewAsType(source, R.id.doubleNum_count, "field 'doubleNum_count'", TextView.class);
        target.jamin = Utils.findRequiredViewAsType(source, R.id.jamin, "field 'jamin'", TextView.class);
        target.jamout = Utils.findRequiredViewAsType(source, R.id.jamout, "field 'jamout'", TextView.class);
        target.doubl = Utils.findRequiredViewAsType(source, R.id.doubl, "field 'doubl'", TextView.class);
    }

    @Override
    public void unbind()
    {
        UsageStatisticsFragment target = this.target;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // After this, every bound field in the fragment reads as null, so its view code must not
        // run past unbind.
        target.scan_count = null;
        target.cuo_count = null;
        target.cuofail_count = null;
        target.jamOut_count = null;
        target.doubleNum_count = null;
        target.jamin = null;
        target.jamout = null;
        target.doubl = null;
    }
}
