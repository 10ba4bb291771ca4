/*
 * Java entry point to the native scan manager; apart from getVersion and the nested callback
 * interface, every method is native. The static block loads scanmanager_jni and opencv_java4 when
 * the class initializes, so a missing library raises an error on first use of the class.
 * getVersion reads the same system property that HGManagerHandler compares against SDKVersion
 * annotations.
 */
package com.dorrania.sdk;

import android.os.SystemProperties;

import com.dorrania.sdk.api.ScanEventListener;
import com.dorrania.sdk.data.RecResult;
import com.dorrania.sdk.data.Statistics;

import org.opencv.core.Mat;

public class SDKNative {

    private static String TAG = "SDKNative";

    public static String getVersion() {
        return SystemProperties.get("persist.sys.sdk.version");
    }

    public static native int getFormat();

    static {
        System.loadLibrary("scanmanager_jni");
        System.loadLibrary("opencv_java4");
    }

    public static native void pause();
    public static native void operate(int ope);
    public static native void setCallback(ImageReaderCallback callback);
    public static native void resume();
    public static native void setSpCoeff(float coefficent);
    public static native void repairImgRecord(int index, boolean isSuccess);
    public static native String getImgPathByIndex(int index);
    public static native int getCurrentHeight();
    public static native void setScanHeight(int mmScanHeight);
    public static native float getSpCoeff();
    public static native void set(int key, int value);
    public static native void setScanEventListener(ScanEventListener listener);
    public static native Statistics getStatistics();
    public static native int getDpi();
    public static native void setSavePath(String savePath);
    public static native void setSavePrefix(String prefix);
    public static native boolean isDoubleChecked();
    public static native String getSupportHeights();
    public static native int getScanSetting();
    public static native int getScanMode();
    public static native boolean isAutoCut();
    public static native boolean isAutoAdjust();
    public static native int getColorMode();
    public static native int getImgSize();
    public static native String getState();
    public static native void init();
    public static native void initWithNoListener();
    public static native int getCompressFormat();
    public static native int getQuality();
    /**
     * FirmwareManager treats the result as major in the upper 16 bits and minor in the lower 16.
     */
    public static native int getFpgaVersion();
    /**
     * FirmwareManager passes the path of the image it downloaded into the app's files folder.
     */
    public static native void updateFpga(String path);
    public static native boolean isFpgaUpdateSupported();
    public static native void setCompressFormat(int format);
    public static native void setFpgaParmas(String key, String parmas);
    public static native String getFpgaParmas(String key);

    public interface ImageReaderCallback {
        /**
         * The three-argument form forwards with a null RecResult, so an implementation need only
         * supply the four-argument method and must accept a null recResult.
         */
        default void onImageReceived(int index, Object image, Mat thumb) {
            onImageReceived(index, image, thumb, null);
        }
        void onImageReceived(int index, Object image, Mat thumb, RecResult recResult);

    }
}
