/*
 * Asks a remote server whether a newer FPGA image exists, then downloads and flashes it.
 * checkUpdate reads the current version through SDKNative and posts it as JSON together with
 * device properties; any offered version is kept in the shared fpgaVersion field. updateFpga
 * depends on an earlier check having found a version: it downloads the image into the app's files
 * folder, then posts a message to UpdateHandler. That handler passes the file path to
 * SDKNative.updateFpga and reports to the listener that updateFpga saved. Apart from updateFpga's
 * boolean, results come back through listener callbacks.
 */
package com.dorrania.sdk;

import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.dorrania.sdk.api.OnCheckVersionListener;
import com.dorrania.sdk.api.OnFPGAUpdateListener;
import com.dorrania.sdk.data.FrimwareInfo;
import com.dorrania.sdk.data.VersionCheckResponse;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FirmwareManager {

    private static final String TAG = "FirmwareManager";

    private static final String URL = "http://update.example:8080/fpga/version/info";
    // Inside the app's own files folder, where no other app can swap the image before it is flashed.
    private static final String FPGA_FILE = "fpga/update.bin";
    /**
     * Created when the class loads, so its messages are handled on the looper of whichever thread
     * first initialized the class.
     */
    private static UpdateHandler mUpdateHandler = new UpdateHandler();
    private static OnFPGAUpdateListener updateListener;
    /**
     * Set only by a check whose reply holds a download URL, cleared at the start of every check,
     * and read by updateFpga.
     */
    static VersionCheckResponse.FpgaVersion fpgaVersion;

    public static void checkUpdate(OnCheckVersionListener listener) {
        fpgaVersion = null;
        if (!SDKNative.isFpgaUpdateSupported()) {
            if (listener != null) {
                listener.onError("设备不支持fpga升级！");
            }
            return;
        }

        FrimwareInfo info = new FrimwareInfo();
        int version = SDKNative.getFpgaVersion();
        // The native value packs major in the upper 16 bits and minor in the lower 16: 0x00020005
        // gives major 2 and minor 5. A negative value, or an upper half above 10000, gives major
        // 0.
        int major = version >> 16;
        major = (major < 0 || major > 10000) ? 0 : major;
        info.setMajor(major);
        info.setMinor((version & 0xFFFF));
        info.setPartnerName(SystemProperties.get("ro.product.partner"));
        info.setModeName(SystemProperties.get("ro.product.model"));

        RequestParams entity = new RequestParams(URL);
        entity.setAsJsonContent(true);
        entity.setBodyContent(info.toString());
        x.http().post(entity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    // The reply is parsed and stored only when a listener is given, so after a
                    // check with a null listener fpgaVersion stays null and a later updateFpga
                    // returns false.
                    VersionCheckResponse versionCheckResponse = JSONObject.parseObject(result, VersionCheckResponse.class);
                    if (versionCheckResponse.getData() != null && versionCheckResponse.getData().getDownloadUrl() != null) {
                        fpgaVersion = versionCheckResponse.getData();
                        listener.onNewVersion(versionCheckResponse.getData());
                    } else {
                        listener.onNoVersion();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.d(TAG, "onError: " + ex);
                if (listener != null) {
                    listener.onError(ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public static boolean updateFpga(final OnFPGAUpdateListener listener) {
        // This is stored before the precondition check, so UpdateHandler reports to the latest
        // caller even when this call returns false.
        updateListener = listener;
        if (fpgaVersion == null || fpgaVersion.getDownloadUrl() == null) {
            return false;
        }
        File file = new File(x.app().getFilesDir(), FPGA_FILE);
        // Any earlier image is removed and the fpga folder is created, so the download writes a
        // fresh file at the path UpdateHandler will read.
        if (file.exists())
            file.delete();
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        RequestParams requestParams = new RequestParams(fpgaVersion.getDownloadUrl());
        requestParams.setReadTimeout(10 * 1000);
        requestParams.setSaveFilePath(file.getPath());
        x.http().get(requestParams, new Callback.ProgressCallback<File>() {

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                if (listener != null) {
                    // The percentage is computed in long arithmetic from byte counts: 512 of 2048
                    // gives 25.
                    listener.onDownloading(current * 100 / total);
                }
            }

            @Override
            public void onSuccess(File result) {
                if (listener != null) {
                    listener.onUpdateStart();
                }
                // Flashing is handed to UpdateHandler with a 200 ms delay, after onUpdateStart has
                // already been reported.
                mUpdateHandler.sendMessageDelayed(Message.obtain(), 200);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.d(TAG, "onError: " + ex);
                if (listener != null) {
                    listener.onError(ex.getMessage());
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
        return true;
    }

    // Flashes the downloaded image into the FPGA.
    private static class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The path is rebuilt from the same folder and name used for the download, so the
            // handler needs no state besides updateListener. onUpdateFinished follows once the
            // native call returns.
            SDKNative.updateFpga(new File(x.app().getFilesDir(), FPGA_FILE).getPath());
            if (updateListener != null) {
                updateListener.onUpdateFinished();
            }
        }
    }

}
