package com.dorrania.sdk.api;

import com.dorrania.sdk.data.RecResult;

/**
 * 预览回调
 *
 */
public interface PreviewCallback {
    /**
     * These values are passed as previewFormat. They decide which type arrives as image in
     * onPreview.
     */
    int FORMAT_BITMAP = 0;
    int FORMAT_MAT = 1;
    int FORMAT_JPEG_FILE = 2;
    int FORMAT_TIFF_FILE = 3;

    /**
     * 预览回调方法 只预览没有识别结果
     *
     * @param image  Bitmap/Mat/Filepath
     */
    void onPreview(int index, Object image);

    /**
     * 预览回到方法 带有实时结果
     *
     * @param result 识别结果
     */
    default void onPreview(int index, Object image, RecResult result) {
        onPreview(index, image);
    }
}
