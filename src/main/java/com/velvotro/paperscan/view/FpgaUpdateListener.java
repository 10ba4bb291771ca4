/*
 * Receives FPGA firmware download and update callbacks from FirmwareManager.updateFpga and shows
 * them on MainActivity's screen. Download progress goes to the progress bar and text that
 * showProgressDialog builds. When the update itself starts, that dialog is closed and a LoadDialog
 * takes its place. The LoadDialog is closed again on success or on error, and success also hides
 * the update prompt and pushes the saved auto-scan delay to the scanner again.
 */
package com.velvotro.paperscan.view;

import android.util.Log;
import android.view.View;

import com.dorrania.sdk.HGScanManager;
import com.dorrania.sdk.api.OnFPGAUpdateListener;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.Sp;
import com.velvotro.paperscan.utils.ToastUtil;
import com.velvotro.paperscan.widget.LoadDialog;

class FpgaUpdateListener implements OnFPGAUpdateListener {

    /**
     * Reads and clears the activity's package-private progress views and dialog directly, so this
     * listener and MainActivity share that state.
     */
    final MainActivity activity;

    FpgaUpdateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownLoadStart() {
        LogUtils.debug(MainActivity.TAG, "onDownLoadStart: ");


    }

    @Override
    public void onDownloading(long percent) {
        // The bar and text exist only after showProgressDialog has built them, so each one is
        // checked first. The bar's max is 100, so a percent of 42 fills it to 42 of 100.
        if (activity.mProgress != null) {
            activity.mProgress.setProgress((int) percent);
        }
        if (activity.mProgressText != null) {
            activity.mProgressText.setText(percent + " %");
        }
        LogUtils.debug(MainActivity.TAG, "onDownloading: " + percent);
    }

    @Override
    public void onDownLoadFinished() {
        LogUtils.debug(MainActivity.TAG, "onDownLoadFinished");

    }

    @Override
    public void onUpdateStart() {


        // Nulling the field after dismissing makes the next showProgressDialog build a new dialog
        // instead of only resetting a closed one.
        if (activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
            activity.mProgressDialog.dismiss();
            activity.mProgressDialog = null;
        }
        LoadDialog.show(this.activity, "升级中...", false);
        LogUtils.debug(MainActivity.TAG, "onUpdateStart: ");
    }

    @Override
    public void onUpdateFinished() {
        Log.d(MainActivity.TAG, "onUpdateFinished: ");

        LoadDialog.dismiss(this.activity);
        activity.updateTv.setVisibility(View.GONE);
        ToastUtil.showToast(this.activity, "Fpga固件升级成功！");
        // Sends the stored auto-scan delay to the scanner again after the update, using 0 when
        // nothing is saved.
        HGScanManager.getInstance().setAutoScanDelayTime(Sp
                .getInt(this.activity, "autoScanDelayTime", 0));

    }

    @Override
    public void onError(String errorMsg) {
        LogUtils.debug(MainActivity.TAG, "onError: " + errorMsg);


        if (activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
            activity.mProgressDialog.dismiss();
            activity.mProgressDialog = null;
        }
        LoadDialog.dismiss(this.activity);
        ToastUtil.showToast(this.activity, errorMsg);

    }

    @Override
    public void onFinished() {
        LogUtils.debug(MainActivity.TAG, "onFinished: ");

        if (activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
            activity.mProgressDialog.dismiss();
            activity.mProgressDialog = null;
        }
    }
}
