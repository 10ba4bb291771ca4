/*
 * Callbacks that follow an FPGA update through download progress, update start and finish, exit,
 * or an error.
 */
package com.dorrania.sdk.api;

public interface OnFPGAUpdateListener {
    void onDownLoadStart();

    void onDownloading(long progress);

    void onDownLoadFinished();

    void onUpdateStart();

    /**
     * FPGA更新完成
     */
    void onUpdateFinished();

    /**
     * 退出升级模式
     */
    void onFinished();

    void onError(String errMsg);
}
