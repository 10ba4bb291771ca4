/*
 * Wraps a MultipartBody so that writing it reports byte progress and can be abandoned when an
 * upload is cancelled. writeTo first asks the CanceledListener. If it reports cancelled, writeTo
 * cancels the attached Call and writes nothing. Otherwise it streams the wrapped body through a
 * ForwardingSink that counts bytes and notifies the progress listener. Content type and length are
 * delegated to the wrapped body. setCall and setCanceledListener must be called before the body is
 * written for cancellation to take effect.
 */
package com.velvotro.paperscan.model;

import android.util.Log;

import com.velvotro.paperscan.utils.LogUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 计算进度的MultipartBody
 */
public class ExMultipartBody extends ProgressRequestBody {
    private ProgressRequestBody.ProgressRequestListener mProgressListener;
    private RequestBody mRequestBody;
    /**
     * Bytes written so far; each writeTo call counts again from zero.
     */
    private long mCurrentLength;

    /**
     * 取消上传的接口
     */
    private ProgressRequestBody.CanceledListener canceledListener;

    private Call mCall;

    /**
     * Without a listener, bytes are still counted but no progress is reported.
     */
    public ExMultipartBody(MultipartBody requestBody) {
        this.mRequestBody = requestBody;
    }

    public ExMultipartBody(MultipartBody requestBody, ProgressRequestBody.ProgressRequestListener listener) {
        this.mRequestBody = requestBody;
        this.mProgressListener = listener;
    }

    public void setCanceledListener(ProgressRequestBody.CanceledListener canceledListener) {
        this.canceledListener = canceledListener;
    }

    /**
     * 设置call对象
     */
    public void setCall(Call call) {
        this.mCall = call;
    }

    @Override
    public MediaType contentType() {
        return mRequestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mRequestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Log.e("TAG", "监听");
        // 是否取消上传
        if (canceledListener != null && canceledListener.isCanceled()) {
            LogUtils.debug("TAG", "isCanceled is true, request is cancel");
            try {
                // 上传取消后取消请求
                if (mCall != null) {
                    mCall.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.error("TAG", e.getMessage());
            }
            return;
        }
        // The length is read once, so every callback shares one total. A length of -1 makes the <=
        // check fail, so no progress is reported.
        final long contentLength = contentLength();
        mCurrentLength = 0;
        ForwardingSink forwardingSink = new ForwardingSink(sink) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                mCurrentLength += byteCount;
                // Example: with total 1000, writes of 600 then 400 report 600/1000 not done, then
                // 1000/1000 done. Counts past the total are not reported.
                if (mCurrentLength <= contentLength && mProgressListener != null) {
                    mProgressListener.onRequestProgress(mCurrentLength, contentLength, mCurrentLength == contentLength);
                }
                Log.e("TAG", contentLength + " : " + mCurrentLength);
                super.write(source, byteCount);
            }
        };
        BufferedSink bufferedSink = Okio.buffer(forwardingSink);
        mRequestBody.writeTo(bufferedSink);
        // Flushing pushes the buffered bytes through the counting sink, so the final progress is
        // reported before writeTo returns.
        bufferedSink.flush();
    }
}
