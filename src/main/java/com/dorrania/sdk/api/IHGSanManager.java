/*
 * Declares the top-level controller for a scanner: setup and teardown, starting, pausing and
 * stopping scans, reading and changing scan settings, and registering event and preview listeners.
 * Most methods are abstract. The default methods call static SDKNative methods or the
 * LogcatManager singleton rather than using any state of the implementing class. Methods tagged
 * with SDKVersion keep that annotation at runtime, so callers can read the version through
 * reflection.
 */
package com.dorrania.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorrania.sdk.SDKNative;
import com.dorrania.sdk.ScanSetting;
import com.dorrania.sdk.annotation.SDKVersion;
import com.dorrania.sdk.data.Statistics;
import com.dorrania.sdk.def.ScanDef;
import com.dorrania.sdk.impl.LogcatManager;

/**
 * 顶层控制器
 *
 */
public interface IHGSanManager {
    int init(Context context);

    int init(Context context, String listenerClass);

    void repairImgRecord(int badIndex, boolean lastIsBad);

    void pauseScan();

    void resumeScan();

    void operate(int type);

    void startScan();

    void stopScan();

    void setScanNum(int num);

    void setSetting(ScanSetting setting);

    String getSN();

    @Deprecated
    ScanSetting getSetting();

    @SDKVersion(since = "2.6.1")
    void setDpi(int dpi);

    @SDKVersion(since = "2.6.1")
    Integer getDpi();

    /**
     * 如果修改了界面设置以后调用，同步一次配置
     *
     * @return 获取最新的设置
     */
    ScanSetting getScanSetting();

    String getSaveDir();

    int getTotalPages();

    String getState();

    void setAutoCut(boolean autoCut);

    boolean isAutoCut();

    void setAdjust(boolean adjust);

    boolean isAutoAdjust();

    void setDoubleChecked(boolean checked);

    boolean isDoubleChecked();

    /**
     * 设置跳过空白页
     */
    void setSkipBlank(boolean checked);

    /**
     * 获取自动跳过空白页状态
     */
    boolean isSkipBlank();

    void setFixCorner(boolean fixCorner);

    boolean isFixCorner();

    void setAdjustOrientation(boolean adjust);

    boolean isAdjustOrientation();

    void setAdjustOrientation(int ori, boolean adjustUnMarked);

    Bitmap getCachedPrevImage(int index);

    /**
     * Each call fetches the statistics straight from SDKNative, not from any state of the
     * implementation.
     */
    default Statistics getStatistics() {
        return SDKNative.getStatistics();
    }

    void setPaperHeight(String paperType, int height);

    void setScanHeight(int height);

    String getSystemVersion();

    void setSavePath(String dir, String prefix);

    void setQuality(int quality);

    int getQuality();

    int getFormat();

    String getFpgaParmas(String param);

    void setFpgaParmas(String type, String value);

    void setScanMode(int mode);

    int getScanMode();

    void setColorMode(int mode);

    int getColorMode();

    int getPaperHeight();

    int getScanHeight();

    boolean isWheelNeedReplaced();

    int getWheelPages();

    void flipPage(boolean flip);

    void clearWheelPages();

    int[] getSupportHeights();

    void unInit();

    void set(int field);

    /**
     * 关闭预览
     */
    void releasePreviewCallback();

    void set(int field, int value);

    void set(int field, String value);

    void setScanEventListener(ScanEventListener listener);

    void setPreviewCallback(PreviewCallback callback, int format);

    void initWithNoListener();

    void clearError();

    /**
     * 获取设备当前的型号
     */
    String getPaperType();

    /**
     * 是否检测外包装
     *
     * @param isDetect
     */
    @SDKVersion(since = "2.6.0")
    void setDetectDogEar(boolean isDetect);

    /**
     * 校正双张检测的系数
     *
     * @param value 修改多少
     */
    default void correctCisSp(float value) {
        // Scales the current coefficient instead of replacing it, so calls compound: a coefficient
        // of 2.0 with value 0.5 becomes 1.0, and a second call with 0.5 gives 0.5; value 1 leaves
        // it unchanged and 0 sets it to zero.
        float coeff = SDKNative.getSpCoeff() * value;
        SDKNative.setSpCoeff(coeff);
    }

    /**
     * 上传日志数据
     *
     * @param desc
     * @param callback
     */
    default void reportInfo(String desc, LogcatManager.ReportCallBack callback) {
        // Only forwards desc and the callback to the shared LogcatManager instance.
        LogcatManager.getInstance().reportInfo(desc, callback);
    }

    /**
     * 设置设备等待进纸出纸的时间
     *
     * @param time ms
     */
    @SDKVersion(since = "2.5.7")
    default void setWaitPaperTime(int time) {
        // Like the two setters below, this writes one attribute through SDKNative.set, passing the
        // int through unchanged.
        SDKNative.set(ScanDef.Attribute.SET_WAIT_PAPER_TIME, time);
    }

    /**
     * 设置裁切的系数
     *
     * @param cropThreshold 颜色阈值
     */
    @SDKVersion(since = "2.5.7")
    default void setCropThreshold(int cropThreshold) {
        SDKNative.set(ScanDef.Attribute.SET_CROP_THRESHOLD, cropThreshold);
    }

    /**
     * 设置自动扫描的延时时间
     *
     * @param delayTime ms
     */
    default void setAutoScanDelayTime(int delayTime) {
        SDKNative.set(ScanDef.Attribute.AUTO_SCAN_DELAY_TIME, delayTime);
    }

    default int getPreviewFormat(){
        // Reads the compress format from SDKNative on each call rather than returning the format
        // passed to setPreviewCallback.
        return SDKNative.getCompressFormat();
    }
}
