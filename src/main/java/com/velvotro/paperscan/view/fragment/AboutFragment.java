/*
 * Shows device and app details (OS release, app version name, IP address and a version string read
 * from HGScanManager) and opens a factory-test screen after five quick taps on the version row.
 * initView fills each text view once and sends the row's clicks to contiClick. contiClick keeps
 * the uptime of the last five taps in mHits. When five taps fall within three seconds, it resets
 * that history, disables the row and fires a VIEW intent for the factory-test URI 1.5 s later;
 * onResume enables the row again.
 */
package com.velvotro.paperscan.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.dorrania.sdk.HGScanManager;
import com.velvotro.paperscan.R;
import com.velvotro.paperscan.utils.NetWorkUtil;
import com.velvotro.paperscan.utils.ToastUtil;
import com.velvotro.paperscan.view.BaseFragment;

public class AboutFragment extends BaseFragment
{
    @BindView(R.id.tv_version)
    TextView mTvSystemVersion;
    @BindView(R.id.tv_ip)
    TextView mTvIp;
    @BindView(R.id.versionLl)
    LinearLayout ll_version;
    @BindView(R.id.tv_softVersion)
    TextView mTvSoftVersion;
    @BindView(R.id.tv_firmwareVersion)
    TextView mFirmwareVersion;
    /**
     * Uptime stamps of the last COUNTS taps on the version row, oldest at index 0; slots stay 0
     * until that many taps have been made.
     */
    long[] mHits = new long[COUNTS];
    final static int COUNTS = 5;
    /**
     * Window in milliseconds within which all COUNTS taps must fall to count as the hidden
     * gesture.
     */
    final static long DURATION = 3 * 1000;

    @Override
    public int initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return R.layout.fragment_about;
    }

    @Override
    public void initParams()
    {

    }

    @Override
    public void initView()
    {
        mTvIp.setText(NetWorkUtil.getIPAddress(true));
        ll_version.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                contiClick();
            }
        });

        // mTvSystemVersion shows the Android OS release (e.g. "9"), not the app version; the app's
        // own version name goes into mTvSoftVersion.
        mTvSystemVersion.setText(Build.VERSION.RELEASE);
        Activity activity = this.getActivity();
        // Shown as is when the package lookup below throws NameNotFoundException.
        String softVersion = "未知";
        try
        {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            softVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        mTvSoftVersion.setText(softVersion);
        mFirmwareVersion.setText(HGScanManager.getInstance().getSystemVersion());
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Enables the version row again, which contiClick disabled when it fired, so the tap
        // gesture works each time the fragment resumes.
        ll_version.setEnabled(true);
    }

    private void contiClick()
    {
        // Shifts every stamp one slot left, dropping the oldest, so the new tap takes the last
        // slot.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // 计算倒数第一次点击时间 与开机时间的差值，小于时间段就表示有效
        if (mHits[0] >= SystemClock.uptimeMillis() - DURATION)
        {
            // Example: taps at 1000, 1500, 2000, 2500 and 3200 ms leave mHits[0] = 1000, which is
            // at least 3200 - 3000 = 200, so this runs. A fresh array means the next trigger needs
            // five new taps, and the disabled row ignores taps during the 1.5 s delay.
            mHits = new long[COUNTS];
            ll_version.setEnabled(false);
            ToastUtil.showToast(getContext(), "即将进入“一体机主板出厂检测”");
            mTvSystemVersion.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("huago://factory_test")));
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        // An ActivityNotFoundException means nothing on the device handles the
                        // URI; for any other exception, its text is shown in the toast.
                        if (e.toString().contains("android.content.ActivityNotFoundException"))
                        {
                            ToastUtil.showToast(getContext(), "跳转失败，请确保已安装“一体机主板出厂检测”");
                        } else
                        {
                            ToastUtil.showToast(getContext(), e.toString());
                        }
                    }
                }
            }, 1500);
        }
    }
}
