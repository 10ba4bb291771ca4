/*
 * Application entry point that stores itself for static access, installs the crash handler, starts
 * the scanner SDK, opens the database and relabels unfinished uploads before any screen runs.
 * Scanner events then arrive at one listener that turns each status and event code into local
 * broadcasts for the screens. The same listener keeps the static isScanning flag in step with the
 * scanner.
 */
package com.velvotro.paperscan;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.dorrania.sdk.HGScanManager;
import com.dorrania.sdk.api.ScanEventListener;
import com.dorrania.sdk.def.EventDef;
import com.velvotro.paperscan.db.DBManager;
import com.velvotro.paperscan.model.CrashHandler;
import com.velvotro.paperscan.model.FileUpload;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.Validators;
import com.winupon.andframe.bigapple.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class MyApp extends MultiDexApplication {
    /**
     * Null until onCreate runs; getApplication returns this instance afterward.
     */
    private static Application sApplication;
    private static final String TAG = MyApp.class.getSimpleName();

    //是否离线模式
    public static boolean isOfflineMode = false;
    //扫描模块是否正在运转
    public static boolean isScanning = false;


    public static Application getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;

        new CrashHandler();

        // A failed SDK start is only logged, so the app keeps starting but no scanner listener is
        // registered.
        try {
            HGScanManager.getInstance().init(this);
            HGScanManager.getInstance().setScanEventListener(mScanEventListener);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "HGScanManager 初始化失败");
        }

        // DBHelper is set up before dealUploadingFiles queries the upload DAO.
        initDatabase();
        dealUploadingFiles();
    }

    private void initDatabase() {
        // The version comes from a string resource, so a value that isn't an integer throws
        // NumberFormatException during onCreate.
        DBHelper.init(Integer.valueOf(getString(R.string.database_version)), getString(R.string.app_name), this);
    }

    /**
     * Collects the id of every record the DAO lists as uploading, skipping null entries, and sets
     * them all to status 2 in one batch; nothing is written when no ids are found.
     */
    private void dealUploadingFiles() {
        List<FileUpload> uploadList = DBManager.getUploadDao().getUploadingList();
        List<String> idList = new ArrayList<>();
        if (!Validators.isEmpty(uploadList)) {
            for (FileUpload fileUpload : uploadList) {
                if (fileUpload == null) continue;
                idList.add(fileUpload.getId());
            }
        }
        if (!Validators.isEmpty(idList)) {
            DBManager.getUploadDao().modifyUploadStatusBatch(idList, 2);
        }
    }


    /**
     * The switch sends a broadcast per status, and then the code is checked on its own, so one
     * event can send two broadcasts. For example, status "StandbyState" with code
     * S_EVT_SCAN_STOPPED sends "StandbyState" and then "com.hugaaoscan.finished". Statuses not
     * listed send nothing from the switch.
     */
    private final ScanEventListener mScanEventListener = (code, status) -> {
        Log.d(TAG, "onEvent: status:" + status + ";  code:" + code);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        switch (status) {
            //初始化完成
            case "SdkInit": {
                localBroadcastManager.sendBroadcast(new Intent("SdkInit"));
                break;
            }

            case "StandbyState": {
                localBroadcastManager.sendBroadcast(new Intent("StandbyState"));
                isScanning = false;
                break;
            }

            case "PaperReadyState": {
                localBroadcastManager.sendBroadcast(new Intent("PaperReadyState"));
                break;
            }

            case "CoverOpenState": {
                localBroadcastManager.sendBroadcast(new Intent("CoverOpenState"));
                break;
            }

            case "ScanningState": {
                // Only S_EVT_START_SCAN marks scanning as started. Other ScanningState events send nothing.
                if (code == EventDef.S_EVT_START_SCAN) {
                    isScanning = true;
                    localBroadcastManager.sendBroadcast(new Intent("com.hugaaoscan.startscan"));
                }
                break;
            }

            // Both error statuses clear isScanning and broadcast with the status itself as the
            // action and the event code as the "code" extra.
            case "ErrorState":
            case "ErrorJamState": {
                isScanning = false;
                Intent intentError = new Intent(status);
                intentError.putExtra("code", code);
                localBroadcastManager.sendBroadcast(intentError);
                break;
            }

            // Unlike the other broadcasts, the code travels in an extra named "event".
            case "CorrectSate": {
                Intent intent = new Intent("com.dorrania.correct");
                intent.putExtra("event", code);
                localBroadcastManager.sendBroadcast(intent);
                break;
            }

        }
        // A stopped scan clears isScanning whatever the status was.
        if (code == EventDef.S_EVT_SCAN_STOPPED) {
            //扫描完毕，
            isScanning = false;
            localBroadcastManager.sendBroadcast(new Intent("com.hugaaoscan.finished"));
        } else if (code == EventDef.S_EVT_PAPER_NOT_STANDBY) {
            //扫描夹内无纸
            Intent intent = new Intent("com.dorrania.papernotstandby");
            intent.putExtra("code", code);
            localBroadcastManager.sendBroadcast(intent);
        } else if (code == EventDef.S_EVT_PAPER_STANDBY) {
            //扫描夹内有纸
            Intent intent = new Intent("com.dorrania.paperstandby");
            intent.putExtra("code", code);
            localBroadcastManager.sendBroadcast(intent);
        }
    };
}
