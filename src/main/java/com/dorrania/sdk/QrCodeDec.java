/*
 * Decodes QR codes with OpenCV's WeChat detector, built from four model files at fixed paths on
 * external storage. The decode overloads take a file path, a Mat or a Bitmap, optionally with a
 * crop rectangle and a list that receives corner points. Each overload releases every Mat it
 * creates and leaves the caller's Mat alive.
 */
package com.dorrania.sdk;

import android.graphics.Bitmap;

import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.wechat_qrcode.WeChatQRCode;

public class QrCodeDec extends WeChatQRCode {

    private static final String TAG = "QrCode";
    private static String PATH_DEC_TXT = "/sdcard/HgQrCode/detect.prototxt";
    private static String PATH_DEC_MODEL = "/sdcard/HgQrCode/detect.caffemodel";
    private static String PATH_SR_TXT = "/sdcard/HgQrCode/sr.prototxt";
    private static String PATH_SR_MODEL = "/sdcard/HgQrCode/sr.caffemodel";

    public QrCodeDec() {
        super(PATH_DEC_TXT, PATH_DEC_MODEL, PATH_SR_TXT, PATH_SR_MODEL);
    }

    // The native object is freed only through release().
    @Override
    protected void finalize() throws Throwable {

    }

    public void release() {
        // Frees the native detector, so this must be the last call made on the object.
        delete(nativeObj);
    }

    public List<String> decode(String path) {
        // Imgcodecs.imread returns an empty Mat when the file cannot be read.
        Mat imread = Imgcodecs.imread(path);
        List<String> results = detectAndDecode(imread);
        imread.release();
        return results;
    }

    public List<String> decode(Mat imread) {
        return detectAndDecode(imread);
    }

    public List<String> decode(Mat imread, List<Mat> points) {
        return detectAndDecode(imread, points);
    }

    public List<String> decode(Mat imread, Rect decodeArea, List<Mat> points) {
        // The submatrix shares the caller's pixels, so releasing it leaves imread intact. Any
        // points come back in the cropped area's coordinates: a corner at (10, 5) inside a crop
        // starting at (100, 200) lies at (110, 205) in the full image.
        Mat scanMat = new Mat(imread, decodeArea);
        List<String> results = detectAndDecode(scanMat, points);
        scanMat.release();
        return results;
    }

    public List<String> decode(String path, Rect decodeArea) {
        Mat imread = Imgcodecs.imread(path);
        Mat scanMat = new Mat(imread, decodeArea);
        List<String> results = detectAndDecode(scanMat);
        scanMat.release();
        imread.release();
        return results;
    }

    public List<String> decode(String path, Rect decodeArea, List<Mat> points) {
        Mat imread = Imgcodecs.imread(path);
        Mat scanMat = new Mat(imread, decodeArea);
        List<String> results = detectAndDecode(scanMat, points);
        scanMat.release();
        imread.release();
        return results;
    }

    public List<String> decode(Bitmap bitmap) {
        Mat imread = new Mat();
        // Utils.bitmapToMat yields a four-channel RGBA Mat.
        Utils.bitmapToMat(bitmap, imread);
        List<String> results = detectAndDecode(imread);
        imread.release();
        return results;
    }

    public List<String> decode(Bitmap bitmap, List<Mat> points) {
        Mat imread = new Mat();
        Utils.bitmapToMat(bitmap, imread);
        List<String> results = detectAndDecode(imread, points);
        imread.release();
        return results;
    }

}
