/*
 * Implements the scanner manager interface by passing settings and commands to the native SDK and
 * turning the images the native layer reports into preview callbacks. The native callback wraps
 * each image with a thumbnail. It either saves high-DPI TIFF output on its own thread or queues
 * the image. A worker thread started by init drains the queue, caches thumbnails and delivers a
 * bitmap, a TIFF file path or the raw object, according to the format chosen in
 * setPreviewCallback. The queue, thumbnail cache, format, callback and save path are static, so
 * the native thread, the worker and any instance share them; init registers the callback and
 * starts the worker, and unInit lets the worker stop.
 */
package com.dorrania.sdk.impl;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.dorrania.sdk.AESUtil;
import com.dorrania.sdk.AssetUtils;
import com.dorrania.sdk.SDKNative;
import com.dorrania.sdk.ScanSetting;
import com.dorrania.sdk.api.IHGSanManager;
import com.dorrania.sdk.api.PreviewCallback;
import com.dorrania.sdk.api.PreviewWithRecCallback;
import com.dorrania.sdk.api.ScanEventListener;
import com.dorrania.sdk.data.RecResult;
import com.dorrania.sdk.def.ScanDef;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.beyka.tiffbitmapfactory.CompressionScheme;
import org.beyka.tiffbitmapfactory.ResolutionUnit;
import org.beyka.tiffbitmapfactory.TiffSaver;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.xutils.x;

public class HGScanManagerImpl implements IHGSanManager {


    private static final String TAG = "HGSanManager";

    /**
     * Set by setPreviewCallback and read per image by both the native callback and the worker, so
     * a change also decides how images already queued are handled.
     */
    private static int mPreviewFormat = 0;
    private static PreviewCallback mPreviewCallback;
    /**
     * Written by the worker with the index of the last raw-object preview, and overwritten by
     * repairImgRecord.
     */
    private int tempIndex = 0;
    private String tempPath = "";
    /**
     * Created without a capacity, so offers from the native callback never wait for space.
     */
    private static final BlockingQueue<ImageInfo> mImageQueue = new LinkedBlockingDeque<>();
    /**
     * Directory and file-name prefix for the TIFF files written here; while mDir is empty, TIFF
     * images are released without being saved.
     */
    private static String mDir, mPrefix = ""; // 保存路径
    private static int LIB_VERSION;
    /**
     * Thumbnails keyed by image index, capped at 20 entries; every reader and writer locks on the
     * map itself.
     */
    private static final ArrayMap<Integer, Bitmap> thumbMap = new ArrayMap<>();


    /**
     * One image handed from the native callback to the worker; image is cast to a Mat for the
     * bitmap and TIFF formats and passed through unchanged otherwise.
     */
    static class ImageInfo {
        public int index;
        public Object image;
        public RecResult recResult;
        public Bitmap thumb;
    }

    /**
     * Writes the Mat as a CCITT Group 4 compressed TIFF tagged with the given DPI in both axes,
     * then reports the file path to the preview callback; it runs on the native callback thread
     * for high DPI and on the worker otherwise.
     */
    private static void tiffTransfer(ImageInfo info, int dpi) {
        if (!TextUtils.isEmpty(mDir)) {
            Mat mat = (Mat) info.image;
            TiffSaver.SaveOptions options = new TiffSaver.SaveOptions();
            options.compressionScheme = CompressionScheme.CCITTFAX4;
            options.author = "SampleVendor";
            options.copyright = "SampleVendor";
            options.resUnit = ResolutionUnit.INCH;
            options.xResolution = dpi;
            options.yResolution = dpi;

            // Names the file dir/prefix + current milliseconds + "_" + index + ".tif", e.g. prefix
            // "a", index 3 gives "a<millis>_3.tif", so repeated indices do not overwrite each
            // other.
            String filePath = mDir + "/" + mPrefix + System.currentTimeMillis() + "_" + info.index + ".tif";
            boolean res = TiffSaver.saveMat(filePath, mat.dataAddr(), options, mat.width(), mat.height(), mat.channels());
            // The native pixel memory is released before the result is checked, so it is freed
            // whether or not the save worked; the same happens in the no-directory branch.
            mat.release();
            if (res) { // 保存成功
                if (mPreviewCallback != null) {
                    // The recognition result is passed only when the callback is the extended type
                    // and a result exists; otherwise the two-argument form is used.
                    if (mPreviewCallback instanceof PreviewWithRecCallback && info.recResult != null) {
                        mPreviewCallback.onPreview(info.index, filePath, info.recResult);
                    } else {
                        mPreviewCallback.onPreview(info.index, filePath);
                    }
                }
            } else {
                Log.e(TAG, "tiff保存错误 ！");
            }
        } else {
            ((Mat) info.image).release();
            Log.e(TAG, "没有设置保存目录，文件无法保存！");
        }

    }

    private Thread mImgProcThread = null;
    private String mSdkVersion = null;
    /**
     * Worker loop: it waits up to one minute per poll so it can notice isInit turning false even
     * when no images come.
     */
    private Runnable mBmpPostRunnable = new Runnable() {
        @Override
        public void run() {
            while (isInit) {
                ImageInfo info = null;
                try {
                    // An interrupt is only logged; the loop goes on while isInit is true, and info
                    // stays null for that pass.
                    info = mImageQueue.poll(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "BmpPostErr: " + e.getMessage());
                }

                // An image taken off the queue while no preview callback is set is not delivered
                // and its thumbnail is not cached.
                if (info != null && mPreviewCallback != null) {
                    final int index = info.index;
                    Log.d(TAG, "mPreviewCallback: " + index);
                    // ArrayMap keeps keys ordered by hash, and an Integer hashes to its value, so
                    // removeAt(0) evicts the lowest index. This keeps at most the 20 highest
                    // indices. The native callback thread and the getter use the map too: each
                    // holds its lock.
                    synchronized (thumbMap) {
                        thumbMap.put(index, info.thumb);
                        if (thumbMap.size() > 20) {
                            thumbMap.removeAt(0);
                        }
                    }

                    // Bitmap format: copies the Mat into a new ARGB_8888 bitmap of the same size,
                    // frees the Mat and hands the bitmap to the callback.
                    if (mPreviewFormat == PreviewCallback.FORMAT_BITMAP) {
                        Mat mat = (Mat) info.image;
                        final Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(mat, bitmap);
                        mat.release();
                        if (mPreviewCallback != null) {
                            mPreviewCallback.onPreview(index, bitmap);
                        }

                    } else if (mPreviewFormat == PreviewCallback.FORMAT_TIFF_FILE) {
                        // TIFF images reach the worker only when the DPI is below 280; higher DPI
                        // is saved in the native callback.
                        tiffTransfer(info, getRealDpi());

                    } else {
                        // Any other format passes the native object unchanged, with the
                        // recognition result when the callback accepts it.
                        if (mPreviewCallback != null) {
                            if (mPreviewCallback instanceof PreviewWithRecCallback && info.recResult != null) {
                                mPreviewCallback.onPreview(index, info.image, info.recResult);
                            } else {
                                mPreviewCallback.onPreview(index, info.image);
                            }
                        }

                        tempIndex = info.index;
                    }
                }

            }
        }
    };
    /**
     * Written by init and unInit and read by the worker loop on another thread, hence volatile.
     */
    private volatile boolean isInit = false;

    /**
     * Registered with the native layer in init; called on the native thread once for each scanned
     * image.
     */
    private static final SDKNative.ImageReaderCallback nativeCallback = new SDKNative.ImageReaderCallback() {
        @Override
        public void onImageReceived(int index, Object object, Mat thumbMat, RecResult recResult) {
            Log.d(TAG, "onImageReceived: " + index + " object:" + (object == null));
            LogcatManager.setLastImage(object);
            ImageInfo info = new ImageInfo();
            info.index = index;
            info.image = object;
            info.recResult = recResult;
            // The thumbnail bitmap is built here for every image, so the thumbnail cache can be
            // filled whether or not the image is queued.
            Bitmap thumbBmp = Bitmap.createBitmap(thumbMat.width(), thumbMat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(thumbMat, thumbBmp);
            info.thumb = thumbBmp;
            // 高分辨率的 tiff 直接在回调线程中保存
            if (mPreviewFormat == PreviewCallback.FORMAT_TIFF_FILE) {
                // With TIFF output, Low, Standard and High quality map to 150, 200 and 300 DPI, so
                // only High or a native DPI of at least 280 takes this path, e.g. High gives 300
                // and saves inline.
                int dpi = getRealDpi();
                if (dpi >= 280) {
                    // This path returns before the queue, so the worker never sees the image; the
                    // thumbnail is cached here under the same lock and the same cap of 20.
                    synchronized (thumbMap) {
                        thumbMap.put(index, info.thumb);
                        if (thumbMap.size() > 20) {
                            thumbMap.removeAt(0);
                        }
                    }
                    tiffTransfer(info, dpi);
                    return;
                }
            }
            try {
                // Since the queue has no capacity limit the offer does not block; an interrupt is
                // logged and that image is dropped.
                mImageQueue.offer(info, 2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "nativeCallback error:" + e);
            }
        }


    };

    /**
     * Maps the native quality setting to a DPI: Low is 150, Standard 200, High 300; any other
     * quality uses the native DPI, and a value of zero or below falls back to 200.
     */
    private static int getRealDpi() {
        int dpi;

        int quality = SDKNative.getQuality();
        // 质量-dpi映射
        if (quality == ScanDef.Qulality.Low) {
            dpi = 150;
        } else if (quality == ScanDef.Qulality.Standard) {
            dpi = 200;
        } else if (quality == ScanDef.Qulality.High) {
            dpi = 300;
        } else {
            dpi = SDKNative.getDpi();
            if (dpi <= 0) {
                dpi = 200;
            }
        }
        return dpi;
    }

    public static Context applicationContext = null;

    @Override
    public int init(Context context) {
        applicationContext = context;
        String sn = SystemProperties.get("ro.serialno");
        // The native library is set up and the image callback registered before the worker starts.
        LIB_VERSION = SystemProperties.getInt("sys.scan.version", 0);
        Log.d(TAG, "onCreate  sn:" + sn);
        SDKNative.init();
        mSdkVersion = SDKNative.getVersion();
        SDKNative.setCallback(nativeCallback);
        // On a repeat init the old worker is told to stop and joined first; the join can wait
        // until its current poll returns, up to one minute when the queue is empty.
        if (mImgProcThread != null) {
            isInit = false;
            try {
                mImgProcThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException("设备已经初始化了，且无法中断运行！");
            }
        }
        isInit = true;
        mImgProcThread = new Thread(mBmpPostRunnable);
        mImgProcThread.start();
        // Casts the context to Application, so a context that is not the Application object throws
        // ClassCastException here.
        x.Ext.init((Application) context);
        LogcatManager.getInstance().init(context);

        // Bundled asset files are copied to external storage only when the checked directory does
        // not exist.
        File file = new File("/sdcard/HgQrcode");
        if (!file.exists()) {
            AssetUtils.copyFilesFromAssets(context, "HgQrCode", "/sdcard/HgQrCode");
        }
        return 0;
    }

    /**
     * Returns -1 for a null secret and -100 when the serial property is empty or shorter than 15
     * characters or fails the check; on success it runs the plain init and returns 0.
     */
    @Override
    public int init(Context context, String secrete) {
        if (secrete == null) {
            return -1;
        }
        String sn = SystemProperties.get("ro.serialno");
        if (TextUtils.isEmpty(sn) || sn.length() < 15) {
            return -100;
        }

        // The first 14 characters of the serial are the plain part and the rest is decrypted with
        // the secret; a decryption failure leaves deSn null, which fails the comparison.
        String serial = sn.substring(0, 14);
        String enCry = sn.substring(14);
        String deSn = null;
        try {
            deSn = AESUtil.decrypt(enCry, secrete);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!serial.equals(deSn)) {
            return -100;
        }
        init(context);
        return 0;
    }

    @Override
    public String getSN() {
        // Returns the same 14-character prefix used by the secret check, or null when the serial
        // is empty or shorter than 15 characters.
        String sn = SystemProperties.get("ro.serialno");
        if (TextUtils.isEmpty(sn) || sn.length() < 15) {
            return null;
        }
        return sn.substring(0, 14);
    }

    @Override
    public void initWithNoListener() {
        SDKNative.initWithNoListener();
    }


    /*********************************************************************************
     * 功能：设置扫描参数
     *
     * @parmas [ScanSetting] 扫描参数
     *********************************************************************************/
    @Override
    public void setSetting(ScanSetting setting) {
        /* 颜色模式 */
        set(ScanDef.Attribute.COLOR_MODE, setting.getColorMode());
        /* 扫描模式 */
        set(ScanDef.Attribute.SCAN_MODE, setting.getScanMode());
        /* 质量模式 */
        setQuality(setting.getQuality());
        /* 文件格式 */
        set(ScanDef.Attribute.SET_FORMAT, setting.getFormat());
        /* 是否双张检测 */
        if (setting.isDoubleChecked()) {
            set(ScanDef.Attribute.CHEK_DOUBLE_ON);
        } else {
            set(ScanDef.Attribute.CHEK_DOUBLE_OFF);
        }

        // These three are sent after the attribute values above, each as its own on/off attribute
        // command.
        setAdjust(setting.isAutoAdjust());
        setAutoCut(setting.isAutoCut());
        setSkipBlank(setting.isSkipBlank());

    }

    /*********************************************************************************
     * 功能：获取扫描参数
     *
     * @return [ScanSetting] 扫描参数
     *********************************************************************************/
    @Override
    public ScanSetting getSetting() {
        // Most values are read back from the native layer; prefix, save directory and paper type
        // come from fields kept in this class.
        ScanSetting setting = new ScanSetting();
        //纸张大小
        setting.setPageSize(getPaperType());
        //文件前缀
        setting.setPrefix(mPrefix);
        //缓存路径
        setting.setCacheDir(getSaveDir());
        //文件格式
        setting.setFormat(SDKNative.getFormat() + "");
        //启用自动调整
        setting.setAutoAdjust(SDKNative.isAutoAdjust());
        //启用自动扣边
        setting.setAutoCut(SDKNative.isAutoCut());
        //设置扫描质量
        setting.setQuality(SDKNative.getQuality());
        //开启双张检测
        setting.setDoubleChecked(SDKNative.isDoubleChecked());
        //设置扫描模式
        setting.setScanMode(SDKNative.getScanMode() == ScanDef.ScanMode.Double ? "double" : "single");
        // Scan and color modes are turned back into the same words that set(int, String) accepts,
        // so a setting read here can be fed to setSetting.
        setting.setColorMode(SDKNative.getColorMode() == ScanDef.ColorMode.Color ? "color" : "blackwhite");
        setting.setSkipBlank(isSkipBlank());
        return setting;
    }

    /*********************************************************************************
     * 功能：获取扫描设置状态
     *
     * @return [ScanSetting] 扫描参数
     *********************************************************************************/
    @Override
    public ScanSetting getScanSetting() {
        ScanSetting scanSetting = new ScanSetting();
        // Wraps the raw native setting bit field, the same value the isSkipBlank-style getters
        // below test bit by bit.
        scanSetting.setValue(SDKNative.getScanSetting());
        return scanSetting;
    }

    /*********************************************************************************
     * 功能：根据关键字设置扫描参数
     *
     * @parmas [field] 设置字段
     * @parmas [value] 设置字段值
     *********************************************************************************/
    @Override
    public void set(int field) {
        set(field, 0);
    }

    @Override
    public void set(int field, String value) {
        // Translates the four mode words to their native constants; another non-empty word sends
        // nothing, and a null or empty value sends 0.
        if (!TextUtils.isEmpty(value)) {
            switch (value) {
                case "color":
                    set(field, ScanDef.ColorMode.Color);
                    break;
                case "blackwhite":
                    set(field, ScanDef.ColorMode.GrayScale);
                    break;
                case "double":
                    set(field, ScanDef.ScanMode.Double);
                    break;
                case "single":
                    set(field, ScanDef.ScanMode.Single);
                    break;
                default:
                    break;
            }
        } else {
            set(field, 0);
        }

    }


    /*********************************************************************************
     * 功能：根据关键字设置扫描参数
     *
     * @parmas [field] 设置字段
     * @parmas [value] 设置字段值
     *********************************************************************************/
    @Override
    public void set(int field, int value) {
        SDKNative.set(field, value);
    }


    /*********************************************************************************
     * 功能：外部操作硬件设备
     *
     * @parmas [operation]
     *********************************************************************************/
    @Override
    public void operate(int operation) {
        SDKNative.operate(operation);
    }

    /*********************************************************************************
     * 功能：注册扫描回调
     *
     * @parmas [ScanEventListener] 回调监听
     *********************************************************************************/
    @Override
    public void setScanEventListener(ScanEventListener listener) {
        SDKNative.setScanEventListener(listener);
    }

    @Override
    public void setPreviewCallback(PreviewCallback callback, int format) {
        // The queue and thumbnails are cleared before the format changes, because the worker reads
        // the format when it takes each image, not when the image was queued.
        mImageQueue.clear();
        synchronized (thumbMap) {
            thumbMap.clear();
        }
        mPreviewCallback = callback;
        mPreviewFormat = format;
        // The native compression code follows the format: 1 for JPEG files, 3 for TIFF files, 0
        // for everything else.
        if (format == PreviewCallback.FORMAT_JPEG_FILE) {
            SDKNative.setCompressFormat(1);
        } else if (format == PreviewCallback.FORMAT_TIFF_FILE) {
            SDKNative.setCompressFormat(3);
        } else {
            SDKNative.setCompressFormat(0);
        }

    }

    @Override
    public void releasePreviewCallback() {
        mPreviewCallback = null;
    }

    /*********************************************************************************
     * 功能：开始扫描
     *********************************************************************************/
    @Override
    public void startScan() {
        operate(ScanDef.CMD.START);
    }

    /*********************************************************************************
     * 功能：继续扫描
     *********************************************************************************/
    @Override
    public void resumeScan() {
        SDKNative.resume();
    }

    /*********************************************************************************
     * 功能：暂停扫描
     *********************************************************************************/
    @Override
    public void pauseScan() {
        SDKNative.pause();
    }

    /*********************************************************************************
     * 功能：终止扫描
     *********************************************************************************/
    @Override
    public void stopScan() {
        operate(ScanDef.CMD.STOP);
    }

    /*********************************************************************************
     * 功能：清楚错误码
     *********************************************************************************/
    @Override
    public void clearError() {
        operate(ScanDef.CMD.CLEAR_ERROR);
    }

    @Override
    public void repairImgRecord(int badIndex, boolean lastIsBad) {
        // Drops queued images and cached thumbnails before asking the native layer to repair its
        // record.
        mImageQueue.clear();
        synchronized (thumbMap) {
            thumbMap.clear();
        }
        if (lastIsBad) {
            // Only when the last image is marked bad, tempIndex becomes 1 minus the bad index,
            // e.g. badIndex 5 gives -4.
            tempIndex = 1 - badIndex;
        }
        SDKNative.repairImgRecord(badIndex, lastIsBad);
    }

    @Override
    public void setScanMode(int mode) {
        Log.d(TAG, "setScanMode: " + mode);
        set(ScanDef.Attribute.SCAN_MODE, mode);
    }

    @Override
    public void setScanNum(int num) {
        Log.d(TAG, "setScanNum: " + num);
        set(ScanDef.Attribute.SET_SCAN_NUM, num);
    }

    @Override
    public void setColorMode(int mode) {
        set(ScanDef.Attribute.COLOR_MODE, mode);
    }

    @Override
    public int getColorMode() {
        return SDKNative.getColorMode();
    }

    @Override
    public void setQuality(int quality) {
        set(ScanDef.Attribute.SET_QUALITY, quality);
    }


    @Override
    public void setAutoCut(boolean autoCut) {
        if (autoCut) {
            set(ScanDef.Attribute.AUTO_CUT_ON);
        } else {
            set(ScanDef.Attribute.AUTO_CUT_OFF);
        }
    }

    @Override
    public void setAdjust(boolean adjust) {
        if (adjust) {
            set(ScanDef.Attribute.AUTO_ADJUST_ON);
        } else {
            set(ScanDef.Attribute.AUTO_ADJUST_OFF);
        }
    }

    @Override
    public void setDpi(int dpi) {
        set(ScanDef.Attribute.SET_DPI, dpi);
    }


    @Override
    public Integer getDpi() {
        return SDKNative.getDpi();
    }


    @Override
    public int getScanMode() {
        return SDKNative.getScanMode();
    }

    @Override
    public int getQuality() {
        return SDKNative.getQuality();
    }

    @Override
    public int getFormat() {
        return SDKNative.getFormat();
    }

    @Override
    public boolean isAutoCut() {
        return SDKNative.isAutoCut();
    }

    @Override
    public boolean isAutoAdjust() {
        return SDKNative.isAutoAdjust();
    }

    @Override
    public boolean isDoubleChecked() {
        return SDKNative.isDoubleChecked();
    }


    @Override
    public void setDoubleChecked(boolean checked) {
        set(checked ? ScanDef.Attribute.CHEK_DOUBLE_ON : ScanDef.Attribute.CHEK_DOUBLE_OFF);
    }

    @Override
    public void setSkipBlank(boolean checked) {
        set(checked ? ScanDef.Attribute.SKIP_BLANK : ScanDef.Attribute.UNSKIP_BLANK);
    }

    /*********************************************************************************
     * 功能：进纸翻转
     *
     * @param flip true 是，false 否
     *********************************************************************************/
    @Override
    public void flipPage(boolean flip) {
        set(ScanDef.Attribute.SET_PAGE_FLIP, flip ? 1 : 0);
    }


    @Override
    public boolean isSkipBlank() {
        int value = SDKNative.getScanSetting();
        // True only when bit 0x200 of the native setting field is set.
        return ((value & 0x200) == 512);
    }


    @Override
    public void setFixCorner(boolean fixCorner) {
        set(fixCorner ? ScanDef.Attribute.FIX_CORNER_ON : ScanDef.Attribute.FIX_CORNER_OFF);
    }

    @Override
    public boolean isFixCorner() {
        int value = SDKNative.getScanSetting();
        // True when bit 0x400 is clear and false when it is set.
        return ((value & 0x400) != 1024);
    }

    @Override
    public boolean isAdjustOrientation() {
        int value = SDKNative.getScanSetting();
        // True when bit 0x800 is clear and false when it is set.
        return ((value & 0x800) != 2048);
    }

    @Override
    public void setAdjustOrientation(boolean adjust) {
        set(adjust ? ScanDef.Attribute.ADJUST_OR : ScanDef.Attribute.NOT_ADJUST_OR);
    }

    /**
     * Sends ori with bit 2 set when adjustUnMarked is true, e.g. ori 1 becomes 5, and ori
     * unchanged otherwise.
     */
    @Override
    public void setAdjustOrientation(int ori, boolean adjustUnMarked) {
        set(ScanDef.Attribute.ADJUST_OR, adjustUnMarked ? ori |(0x01<<2) :  ori|(0x00<<2));
    }

    @Override
    public void setDetectDogEar(boolean ret) {
        set(ScanDef.Attribute.SET_DETECT_DOG_EAR, ret ? 1 : 0);
    }


    @Override
    public String getFpgaParmas(String param) {
        return SDKNative.getFpgaParmas(param);
    }

    @Override
    public void setFpgaParmas(String type, String value) {
        SDKNative.setFpgaParmas(type, value);
    }

    @Override
    public String getState() {
        return SDKNative.getState();
    }

    @Override
    public void setSavePath(String dir, String prefix) {
        // The static directory and prefix are stored before the path is checked, so they stay
        // updated even if the exception below is thrown.
        mDir = dir;
        mPrefix = prefix;
        File file = new File(dir);
        // An existing plain file at the path throws a RuntimeException; a missing directory is
        // created with its parents before the path is passed to the native layer.
        if (file.exists()) {
            if (file.isFile()) {
                throw new RuntimeException("文件目录不能为文件!");
            }
        } else {
            file.mkdirs();
        }
        SDKNative.setSavePath(dir);
        SDKNative.setSavePrefix(prefix);
    }

    @Override
    public String getSaveDir() {
        return mDir;
    }

    @Override
    public String getSystemVersion() {
        return SystemProperties.get("ro.product.version");
    }

    @Override
    public void unInit() {
        isInit = false; // the worker ends at its next poll
        setScanEventListener(null);
        mPreviewCallback = null;
        applicationContext = null;
    }

    @Override
    public int getWheelPages() {
        return SystemProperties.getInt("persist.sys.scan.page", 0);
    }

    @Override
    public void clearWheelPages() {
        SDKNative.operate(ScanDef.CMD.CLEAR_WHEEL_PAGES);
    }

    @Override
    public int getTotalPages() {
        // Sums the two page counters kept in system properties; both default to 0 when unset.
        int total = SystemProperties.getInt("persist.sys.scan.total_page", 0);
        int scan = SystemProperties.getInt("persist.sys.scan.page", 0);
        return total + scan;
    }

    @Override
    public boolean isWheelNeedReplaced() {
        int scan = SystemProperties.getInt("persist.sys.scan.page", 0);
        // Reports that the wheel needs replacing once the page counter passes 150000.
        if (scan > 150000)
            return true;
        else return false;
    }

    @Override
    public int getScanHeight() {
        return SDKNative.getCurrentHeight();
    }

    @Override
    public void setScanHeight(int height) {
        SDKNative.setScanHeight(height);
    }

    private int scanHeight;
    private int pageHeight;
    private String pageType;

    @Override
    public int[] getSupportHeights() {
        // Parses the native comma-separated list of heights in order; an entry that is not an
        // integer throws NumberFormatException.
        String heightStr = SDKNative.getSupportHeights();
        String[] strArray = heightStr.split(",");
        int[] hs = new int[strArray.length];
        for (int i = 0; i < strArray.length; i++) {
            hs[i] = Integer.parseInt(strArray[i]);
        }
        return hs;
    }

    @Override
    public void setPaperHeight(String pageType, int mm) {
        this.pageType = pageType;
        this.pageHeight = mm;
        // Converts millimetres to inches, scales by 200 and adds 250, e.g. 297 mm gives (int)(200
        // × 297 / 25.4) + 250 = 2338 + 250 = 2588.
        int minHeight = (int) (200 * (double) mm / 25.4) + 250;
        int[] hs = getSupportHeights();
        boolean has = false;
        // Takes the first supported height at least as large as minHeight. If none is, it takes the last
        // entry of the list.
        for (int i = 0; i < hs.length; i++) {
            if (hs[i] >= minHeight) {
                has = true;
                scanHeight = hs[i];
                break;
            }
        }
        // When no supported height reaches the minimum, the last one in the list is used.
        if (!has)
            scanHeight = hs[hs.length - 1];
        setScanHeight(scanHeight);
        Log.d(TAG, "setPaperHeight height: " + scanHeight + ";h:" + minHeight + ";paper height:" + mm);
    }

    @Override
    public int getPaperHeight() {
        return pageHeight;
    }

    @Override
    public String getPaperType() {
        return pageType;
    }

    @Override
    public Bitmap getCachedPrevImage(int index) {
        // Returns null when the index was never cached, was evicted by the 20-entry cap or was
        // cleared by a format change or repair.
        synchronized (thumbMap) {
            return thumbMap.get(index);
        }
    }

    @Override
    public int getPreviewFormat() {
        return mPreviewFormat;
    }
}
