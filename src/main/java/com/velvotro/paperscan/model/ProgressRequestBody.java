/*
 * Extends OkHttp's RequestBody with a hook for the Call carrying it, so the upload can be
 * cancelled through that Call. It also declares listener interfaces for write progress and for
 * cancellation checks.
 */
package com.velvotro.paperscan.model;

import okhttp3.Call;
import okhttp3.RequestBody;

/**
 * 可监听上传进度、可取消上传的请求体
 */
public abstract class ProgressRequestBody extends RequestBody {

    /**
     * 设置call对象，取消上传时用它取消请求
     */
    public abstract void setCall(Call call);

    /**
     * 上传进度回调
     */
    public interface ProgressRequestListener {
        void onRequestProgress(long bytesWritten, long contentLength, boolean done);
    }

    /**
     * 取消上传的接口
     */
    public interface CanceledListener {
        boolean isCanceled();
    }
}
