/*
 * Gathers diagnostics for a scanner SDK and uploads them in one chain: reportInfo writes logcat
 * and settings files on a background thread, getTargetFile picks the newest file of each kind plus
 * an optional image, and zipAndReport zips them. After a good zip, getNetInfo fetches upload
 * credentials, uploadFile posts the zip as a signed multipart form, and uploadInfo posts a JSON
 * report that names the uploaded key. Every outcome goes through sendFailMsg or sendSuccessMsg to
 * a main-looper Handler that calls the caller's ReportCallBack. The shared state is static: the
 * storage directory localPrefix, the last scanned image and the click timer. init must run first
 * so that files land under the app's tombstones directory and SN is set.
 */
package com.dorrania.sdk.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorrania.sdk.HGScanManager;
import com.dorrania.sdk.SDKNative;
import com.dorrania.sdk.data.InfoResponse;
import com.dorrania.sdk.data.ReportInfo;
import com.dorrania.sdk.def.ScanDef;
import com.dorrania.sdk.logrecord.FileUtil;
import com.dorrania.sdk.logrecord.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.beyka.tiffbitmapfactory.CompressionScheme;
import org.beyka.tiffbitmapfactory.ResolutionUnit;
import org.beyka.tiffbitmapfactory.TiffSaver;
import org.json.JSONException;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.util.KeyValue;
import org.xutils.http.RequestParams;
import org.xutils.http.body.MultipartBody;
import org.xutils.x;

import xcrash.Util;
import xcrash.XCrash;

public class LogcatManager {

    private ReportCallBack listener;

    private Context mContext;


    private static final int FAIL = 0;

    private static final int SUCCESS = 1;
    /**
     * Eagerly created singleton; all callers share its listener, SN and description fields.
     */
    private static final LogcatManager mInstance = new LogcatManager();
    private boolean isInitialized;
    /**
     * Root for every path in the class, including the zip, the images and the record file; it
     * stays at "/sdcard" until init replaces it.
     */
    private static String localPrefix = "/sdcard";
    private static String initTime = System.currentTimeMillis() + "";
    private static String logFileName = "hg_savelog_" + initTime + ".log";
    private static boolean FLAG_WORK = false;
    /**
     * Always true in the shown code; if it were false, init and reportInfo would return at once.
     */
    private boolean FLAG_RECORD = true;
    /**
     * Holds an OpenCV Mat when the native compress format is 0 or 3, and otherwise a String file
     * path; getTargetImage casts it to match.
     */
    private static Object imageData;
    private String SN;
    private String description;

    /**
     * Bound to the main looper, so ReportCallBack methods run on the UI thread even though the
     * upload chain runs on a worker thread and in network callbacks.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener != null) {
                switch (msg.what) {
                    case FAIL:
                        listener.onFail((String) msg.obj);
                        break;
                    case SUCCESS:
                        listener.onSuccess();
                        // After a reported success, the whole storage directory is passed to
                        // FileUtil.del, so the next report starts from the files written after
                        // this one.
                        FileUtil.del(new File(localPrefix));

                        break;
                }
            }
        }
    };

    private LogcatManager() {

    }

    public static LogcatManager getInstance() {
        return mInstance;
    }

    /**
     * Runs only once per process; later calls are ignored because isInitialized is set before any
     * failure can occur further down.
     */
    public void init(Context ctx) {
        if (isInitialized || !FLAG_RECORD) {
            return;
        }
        mContext = ctx.getApplicationContext();
        // Derived from the application context, so the directory is private to the app, for
        // example <filesDir>/tombstones.
        localPrefix = mContext.getFilesDir() + "/tombstones";


        isInitialized = true;
        String sn = HGScanManager.getInstance().getSN();
        // An empty or null SN becomes "unknown", so file names read like hg_savelog_unknown.log
        // instead of containing "null".
        SN = TextUtils.isEmpty(sn) ? "unknown" : sn;
        // Crash capture starts here; its .xcrash files are what getTargetFile later collects from
        // localPrefix.
        XCrash.init(mContext);

    }

    /**
     * A call within 1000 ms of the previous call is dropped without any callback; otherwise the
     * listener and description are stored for the async chain to read later.
     */
    public void reportInfo(String description, ReportCallBack listener) {
        if (!FLAG_RECORD) {
            return;
        }
        if (doubleClick()) return;

        this.listener = listener;
        this.description = description;
        // Logcat capture, file I/O and zipping run off the caller's thread; only the final
        // callback returns to the main thread.
        new Thread(() -> {
            //获取logcat
            String logcat = Util.getLogcat(9000, 100, 100);
            FileUtil.write2File(logcat, localPrefix, "hg_savelog_" + SN + ".log", true);
            FileUtil.write2File(HGScanManager.getInstance().getSetting().toString(), localPrefix, "hg_setting_" + SN + ".log", true);
            zipAndReport(getTargetFile());

        }).start();


    }




    /**
     * Gathers every candidate file in localPrefix, keeps only the last-named file of each kind,
     * then appends the current image file if it exists.
     */
    private List<File> getTargetFile() {

        List<File> logFiles = new ArrayList<>();
        List<File> operaFiles = new ArrayList<>();
        List<File> javaFiles = new ArrayList<>();
        List<File> nativeFiles = new ArrayList<>();
        List<File> anrFiles = new ArrayList<>();
        List<File> traceFiles = new ArrayList<>();
        List<File> settingFiles = new ArrayList<>();
        // The filter has side effects: listFiles calls it once per entry, and each accepted file
        // is also sorted into its per-kind list for the pruning below.
        FileFilter filter = pathname -> {
            boolean accept = false;
            String fileName = pathname.getName();
            if (fileName.endsWith(".java.xcrash")) {
                javaFiles.add(pathname);
                accept = true;
            } else if (fileName.endsWith(".native.xcrash")) {
                nativeFiles.add(pathname);
                accept = true;
            } else if (fileName.endsWith(".anr.xcrash")) {
                anrFiles.add(pathname);
                accept = true;
            } else if (fileName.endsWith(".trace.xcrash")) {
                traceFiles.add(pathname);
                accept = true;
            } else if (fileName.startsWith("hg_savelog_") && fileName.endsWith(".log")) {
                logFiles.add(pathname);
                accept = true;
            } else if (fileName.startsWith("hg_setting_") && fileName.endsWith(".log")) {
                settingFiles.add(pathname);
                accept = true;
            } else if (fileName.startsWith("hg_devicerecord_")) {
                operaFiles.add(pathname);
                accept = true;
            }
            return accept;
        };
        // listFiles returns null when the directory is missing or unreadable; that case, like an
        // empty result, leaves zipFiles empty apart from the image.
        File[] filterFiles = new File(localPrefix).listFiles(filter);
        List<File> zipFiles = new ArrayList<>();
        if (filterFiles == null || filterFiles.length <= 0) {
        } else {
            zipFiles.addAll(Arrays.asList(filterFiles));
            //过滤掉非最新的操作记录和运行日志
            filterLatestFile(zipFiles, operaFiles);
            filterLatestFile(zipFiles, logFiles);
            filterLatestFile(zipFiles, javaFiles);
            filterLatestFile(zipFiles, nativeFiles);
            filterLatestFile(zipFiles, anrFiles);
            filterLatestFile(zipFiles, traceFiles);
            filterLatestFile(zipFiles, settingFiles);
        }
        String targetImage = getTargetImage();
        if (!TextUtils.isEmpty(targetImage)) {
            File imgFile = new File(targetImage);
            if (imgFile.exists()) {
                zipFiles.add(imgFile);
            }

        }
        return zipFiles;
    }

    /**
     * Turns imageData into a file path, or returns null when there is no image, when saving fails,
     * or when any exception such as a failed cast is caught.
     */
    private String getTargetImage() {
        String filename = null;

        if (imageData != null) {
            try {
                int format = SDKNative.getCompressFormat();
                // Format 0 converts the Mat to an ARGB_8888 bitmap and saves it as img.jpg; the
                // returned name comes from Util.saveBitmap.
                if (format == 0) {
                    Mat mat = (Mat) imageData;
                    Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(mat, bitmap);
                    filename = Util.saveBitmap(bitmap, localPrefix + File.separator + "img.jpg");
                    mat.release();
                } else if (format == 3) {
                    Mat mat = (Mat) imageData;
                    Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.RGB_565);
                    Utils.matToBitmap(mat, bitmap);
                    TiffSaver.SaveOptions options = new TiffSaver.SaveOptions();
                    options.compressionScheme = CompressionScheme.CCITTFAX4;
                    options.author = "ExampleVendor";
                    options.copyright = "ExampleVendor";
                    options.resUnit = ResolutionUnit.INCH;
                    // Resolution follows scan quality: High gives 300, Low gives 150, and anything
                    // else keeps 200 dpi.
                    int dpi = 200;
                    if (HGScanManager.getInstance().getQuality() == ScanDef.Qulality.High) {
                        dpi = 300;
                    } else if (HGScanManager.getInstance().getQuality() == ScanDef.Qulality.Low) {
                        dpi = 150;
                    }
                    options.xResolution = dpi;
                    options.yResolution = dpi;
                    String tifPath = localPrefix + File.separator + "img.tif";
                    if (TiffSaver.saveBitmap(tifPath, bitmap, options)) {
                        filename = tifPath;
                    }
                } else {
                    // Any other format treats imageData as an already saved file path.
                    filename = (String) imageData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filename;
    }




    /**
     * With an empty list nothing is zipped and no message ever reaches the listener.
     */
    private void zipAndReport(List<File> fileList) {

        if (fileList.size() > 0) {
            // Writes hg_savelog_<SN>.zip inside localPrefix; uploadFile later rebuilds this same
            // path, so the two names must stay in step.
            ZipUtils.zipFiles(fileList, new File(localPrefix + File.separator + "hg_savelog_" + SN + ".zip"), new ZipUtils.ZipCallBack() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onSuccess() {
                    getNetInfo();
                }

                @Override
                public void onError(String msg) {
                    sendFailMsg(msg);
                }
            });
        }
    }



    /**
     * Step one of the upload: a GET whose JSON reply, parsed into InfoResponse, must carry code
     * 200 before uploadFile runs.
     */
    private void getNetInfo() {
        RequestParams params = new RequestParams("http://reports.example:8080/version/upload/getinfo");
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                InfoResponse response = JSONObject.parseObject(result, InfoResponse.class);
                if (response != null && response.getCode() == 200) {
                    uploadFile(response);
                } else {
                    sendFailMsg("未知错误");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

                sendFailMsg("上传失败" + ex);


            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

    }

    /**
     * Posts the zip as a multipart form to the host given in the reply, along with the policy,
     * access id and signature it supplied.
     */
    private void uploadFile(InfoResponse info) {
        RequestParams requestParams = new RequestParams(info.getData().getHost());
        List<KeyValue> list = new ArrayList<>();
        // The object key is <dir>/<SN>.zip; uploadInfo is later sent this same key so the report
        // points at the uploaded file.
        list.add(new KeyValue("key", info.getData().getDir() + "/" + SN + ".zip"));
        list.add(new KeyValue("policy", info.getData().getPolicy()));
        list.add(new KeyValue("OSSAccessKeyId", info.getData().getAccessid()));
        // Asks the storage server to answer with a 200 status on success, which the xUtils
        // callback then routes to onSuccess.
        list.add(new KeyValue("success_action_status", "200"));
        list.add(new KeyValue("signature", info.getData().getSignature()));
        File zipFile = new File(localPrefix + File.separator + "hg_savelog_" + SN + ".zip");
        list.add(new KeyValue("file", zipFile));
        MultipartBody body = new MultipartBody(list, "UTF-8");
        requestParams.setMultipart(true);
        requestParams.setRequestBody(body);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                uploadInfo(info.getData().getDir() + "/" + SN + ".zip");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sendFailMsg("上传失败" + ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Last step: posts device, app and scan statistics plus the uploaded path as JSON; only a
     * reply whose code is 200 counts as success.
     */
    private void uploadInfo(String path) {
        ReportInfo info = new ReportInfo();
        info.setAppID(xcrash.XCrash.getAppId());
        info.setAppVersion(xcrash.XCrash.getAppVersion());
        info.setModel(Util.getMobileModel());
        info.setSn(SN);
        info.setDeviceState(HGScanManager.getInstance().getState());
        info.setSystemVersion(HGScanManager.getInstance().getSystemVersion());
        info.setDescription(description);
        info.setStatistics(HGScanManager.getInstance().getStatistics());
        info.setPath(path);
        info.setPartner(Util.getPartner());
        RequestParams params = new RequestParams("http://reports.example:8080/version/report");
        String json = JSON.toJSONString(info);
        params.setAsJsonContent(true);
        params.setBodyContent(json);
        Log.d("TAG", "uploadInfo: " + json);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // An empty body, a missing or non-200 code, and unparsable JSON all produce the
                // same failure message.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        Log.d("TAG", "onSuccess: " + result);
                        org.json.JSONObject jsonObject = new org.json.JSONObject(result);
                        if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                            sendSuccessMsg();
                        } else {
                            sendFailMsg("未知错误");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendFailMsg("未知错误");
                    }
                } else {
                    sendFailMsg("未知错误");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sendFailMsg("上传失败:" + ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Keeps only the file of this kind with the greatest name, removing the others from all. For
     * example, with a_1.log and a_2.log, sorting puts a_2.log last and a_1.log is removed. An
     * empty or single-entry list removes nothing.
     */
    private void filterLatestFile(List<File> all, List<File> kindFiles) {
        if (kindFiles.size() > 1) {
            Collections.sort(kindFiles, (o1, o2) -> o1.getName().compareTo(o2.getName()));
        }
        // The loop stops before the last index, so the greatest name after sorting stays in the
        // list.
        for (int i = 0; i < kindFiles.size() - 1; i++) {
            all.remove(kindFiles.get(i));
        }
    }


    /**
     * Adds a timestamped line to hg_devicerecord_<SN>.log; getTargetFile treats files with this
     * prefix as operation records.
     */
    public void addRecord(String record) {
        String recordPath = localPrefix;
        FileUtil.write2File(Util.time2Date(System.currentTimeMillis(), null) + ": " + record, recordPath, "hg_devicerecord_" + SN + ".log", false);
    }


    private static long time = 0;
    private static long howlong = 0;

    /**
     * Package-private setter called elsewhere in the SDK; it stores either a Mat or a path,
     * matching what getTargetImage expects.
     */
    static void setLastImage(Object obj) {
        imageData = obj;
    }


    public interface ReportCallBack {
        void onFail(String msg);

        void onSuccess();
    }

    /**
     * Both senders only queue messages, so worker and network callbacks never call the listener
     * directly.
     */
    private void sendFailMsg(String msg) {
        Message message = Message.obtain();
        message.what = FAIL;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    private void sendSuccessMsg() {
        mHandler.sendEmptyMessage(SUCCESS);
    }


    /**
     * 双击识别
     */
    public static boolean doubleClick() {
        boolean flag;
        long nowTime = System.currentTimeMillis();
        // time starts at 0, so the first call gives a huge gap and returns false. time is updated
        // on every call, even a rejected one, so taps 500 ms apart keep being rejected.
        howlong = nowTime - time;
        if (howlong <= 1000) {
            flag = true;
        } else flag = false;
        time = nowTime;
        return flag;
    }
}
