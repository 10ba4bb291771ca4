/*
 * Binds AboutFragment's five view fields to their layout views by id and clears them again. Each
 * lookup throws IllegalStateException if the id is missing or the view is not of the field's type.
 * unbind nulls target before the fields, so it works once and a second call throws.
 */
package com.velvotro.paperscan.view.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvotro.paperscan.R;

public class AboutFragment_ViewBinding implements Unbinder
{
    private AboutFragment target;

    public AboutFragment_ViewBinding(AboutFragment target, View source)
    {
        this.target = target;

        target.mTvSystemVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'mTvSystemVersion'", TextView.class);
        target.mTvIp = Utils.findRequiredViewAsType(source, R.id.tv_ip, "field 'mTvIp'", TextView.class);
        target.ll_version = Utils.findRequiredViewAsType(source, R.id.versionLl, "field 'll_version'", LinearLayout.class);
        target.mTvSoftVersion = Utils.findRequiredViewAsType(source, R.id.tv_softVersion, "field 'mTvSoftVersion'", TextView.class);
        target.mFirmwareVersion = Utils.findRequiredViewAsType(source, R.id.tv_firmwareVersion, "field 'mFirmwareVersion'", TextView.class);
    }

    @Override
    public void unbind()
    {
        AboutFragment target = this.target;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the reference first is what makes a repeated unbind hit the check above.
        this.target = null;

        target.mTvSystemVersion = null;
        target.mTvIp = null;
        target.ll_version = null;
        target.mTvSoftVersion = null;
        target.mFirmwareVersion = null;
    }
}
