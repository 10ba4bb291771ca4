/*
 * Makes the result-carrying onPreview the one implementers must write, and turns the two-argument
 * form into an empty default.
 */
package com.dorrania.sdk.api;

import com.dorrania.sdk.data.RecResult;

/**
 * 带有识别信息的回调方法
 *
 */
public interface PreviewWithRecCallback extends PreviewCallback {

    @Override
    default void onPreview(int index, Object image) {
    }

    @Override
    void onPreview(int index, Object image, RecResult result);
}
