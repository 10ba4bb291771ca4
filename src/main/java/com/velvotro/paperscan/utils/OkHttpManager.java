/*
 * Wraps one shared OkHttpClient for asynchronous form POSTs and multipart file uploads, and
 * delivers every result to a ResultCallback on the main thread. The static entry points fetch the
 * lazily created singleton, build the request and enqueue it. OkHttp's background callbacks are
 * then routed through sendFailedStringCallback or sendSuccessResultCallback, which post to a
 * main-looper Handler. Transport errors, a null request or a failure while reading the body reach
 * onFailure; any received response, including non-2xx codes, reaches onResponse with its status
 * and body text.
 */
package com.velvotro.paperscan.utils;

import android.os.Handler;
import android.os.Looper;

import com.velvotro.paperscan.BuildConfig;
import com.velvotro.paperscan.model.ExMultipartBody;
import com.velvotro.paperscan.model.ProgressRequestBody;

import java.io.File;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpManager {

    /**
     * Seconds, used for both the connect and read timeouts.
     */
    private static final long TIME_OUT = 30;
    /**
     * One form field, holding a key and its value already converted to text.
     */
    public static class Param {
        String key;
        String value;

        public Param() {

        }

        public Param(String key, String value) {
            this.key = key;
            this.value = value;

        }
    }

    private static final String TAG = OkHttpManager.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile OkHttpManager mInstance;
    private OkHttpClient mOkHttpClient;
    /**
     * Bound to the main looper because OkHttp runs enqueue callbacks on its own worker threads.
     */
    private Handler mDelivery;

    private OkHttpManager() {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Headers are logged only in debug builds; release builds log nothing.
        logging.setLevel(BuildConfig.DEBUG? HttpLoggingInterceptor.Level.HEADERS : HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(logging)
                ;

        mOkHttpClient = builder.build();
        mDelivery = new Handler(Looper.getMainLooper());

    }

    /**
     * The first check skips locking once the instance exists; the second, under the class lock,
     * stops two threads from racing to create it.
     */
    public static OkHttpManager getInstance() {
        if (mInstance == null) {
            synchronized (OkHttpManager.class) {
                if (mInstance == null) {
                    mInstance = new OkHttpManager();
                }
            }
        }
        return mInstance;
    }

    public static void postAsyncUploadFile(final String url, final ResultCallback callback, final ProgressRequestBody.ProgressRequestListener progressListener, final ProgressRequestBody.CanceledListener canceledListener, File file, final String fileKey, final Map<String, String> headersMap, final Map<String, Object> paramsMap){
        getInstance()._postAsyncUploadFile(url, callback, progressListener, canceledListener, file, fileKey, headersMap, paramsMap);
    }

    public static void postAsync(final String url, final ResultCallback callback, final Map<String, String> headersMap, final Map<String, Object> paramsMap, String userAgent){
        getInstance()._postAsync(url, callback, headersMap, paramsMap, userAgent);
    }

    private void _postAsync(final String url, final ResultCallback callback, final Map<String, String> headersMap, final Map<String, Object> paramsMap, String userAgent) {

        // Values become text through String.valueOf, so a null value is sent as "null".
        Param[] params = map2Params(paramsMap);
        Request request = buildPostRequest(url, headersMap, params, userAgent);


        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {

                sendFailedStringCallback(e.getMessage(), callback);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                try {

                    // A null response is reported as a failure with a fixed message instead of
                    // reaching onResponse.
                    if (response == null) {
                        sendFailedStringCallback("响应为空", callback);
                        return;
                    }

                    ResponseBody body = response.body();
                    // body.string() reads and closes the body and can be called only once, so
                    // responseText is reused for both the log and the callback. A missing body
                    // becomes "".
                    String responseText = body == null? "" : body.string();

                    LogUtils.debug(TAG, "isSuccessFul："+response.isSuccessful()+"，code："+response.code()+"，ResponseBody："+responseText);

                    // Non-2xx responses also go to onResponse, with isSuccessful false and their
                    // code, so callers must check both.
                    sendSuccessResultCallback(response.isSuccessful(), response.code(), responseText, callback);

                } catch (IOException e) {

                    // Only a failure while reading the body lands here, and it is reported through
                    // onFailure.
                    sendFailedStringCallback(e.getMessage(), callback);
                }
            }
        });
    }



    private void _postAsyncUploadFile(final String url, final ResultCallback callback, ProgressRequestBody.ProgressRequestListener progressListener, final ProgressRequestBody.CanceledListener canceledListener, File file, final String fileKey, final Map<String, String> headersMap, final Map<String, Object> paramsMap){

        Request request = buildMultipartFormRequest(url, progressListener, canceledListener, file, fileKey, headersMap, paramsMap);

        // A null request means no file was given, and the caller then gets onFailure with an empty
        // message.
        if(request == null) {
            sendFailedStringCallback("", callback);
            return;
        }

        Call call = mOkHttpClient.newCall(request);
        // The body is handed the Call only when it is a ProgressRequestBody; the request is
        // enqueued either way.
        if(request.body() != null && request.body() instanceof ProgressRequestBody) {
            ((ProgressRequestBody)request.body()).setCall(call);
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {

                sendFailedStringCallback(e.getMessage(), callback);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {

                try {

                    if (response == null) {
                        sendFailedStringCallback("响应为空", callback);
                        return;
                    }

                    ResponseBody body = response.body();
                    // As in _postAsync, the body is read once and the text is reused for both the
                    // log and the callback.
                    String responseText = body == null? "" : body.string();

                    LogUtils.debug(TAG, "isSuccessFul："+response.isSuccessful()+"，code："+response.code()+"，ResponseBody："+responseText);

                    sendSuccessResultCallback(response.isSuccessful(), response.code(), responseText, callback);

                } catch (IOException e) {

                    sendFailedStringCallback(e.getMessage(), callback);
                }
            }
        });
    }
    /**
     * Builds a form-encoded POST. A null params array becomes an empty form, and headers from
     * headersMap are added first. A non-empty userAgent then replaces any User-Agent header set so
     * far, so headersMap with User-Agent "a" and userAgent "b" sends only "b".
     */
    private Request buildPostRequest(String url, final Map<String, String> headersMap, Param[] params, String userAgent) {
        if (params == null) {
            params = new Param[0];
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (Param param : params) {
            builder.add(param.key, param.value);
        }
        RequestBody requestBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder();

        if(headersMap != null && !headersMap.isEmpty()) {
            for(Map.Entry<String, String> header : headersMap.entrySet()){
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        if(!Validators.isEmpty(userAgent)) {
            requestBuilder.removeHeader("User-Agent").addHeader("User-Agent", userAgent);
        }

        return requestBuilder
                .url(url)
                .post(requestBody)
                .build();

    }

    /**
     * Builds a multipart form POST with each param as a text part and the file as a part named
     * fileKey, typed by its file name, and returns null when file is null. With a
     * progressListener, the multipart body is wrapped in an ExMultipartBody that also receives
     * canceledListener. Without one, the plain body is sent and canceledListener is not used.
     */
    private Request buildMultipartFormRequest(final String url, ProgressRequestBody.ProgressRequestListener progressListener, final ProgressRequestBody.CanceledListener canceledListener, File file, final String fileKey, final Map<String, String> headersMap, final Map<String, Object> paramsMap) {

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        if(paramsMap != null && !paramsMap.isEmpty()){

            for(Map.Entry<String, Object> param : paramsMap.entrySet()){
                // Null values become the text "null" through String.valueOf.
                builder.addFormDataPart(param.getKey(), String.valueOf(param.getValue()));
            }
        }

        if(file == null)
            return null;
        String fileName = file.getName();

        // The file contents are read when OkHttp writes the body, not here.
        RequestBody fileBody = RequestBody.create(file, MediaType.parse(guessMimeType(fileName)));

        builder.addFormDataPart(fileKey, fileName, fileBody);



        MultipartBody requestBody = builder.build();

        ExMultipartBody progressRequestBody = null;
        if(progressListener != null) {
            progressRequestBody = new ExMultipartBody(requestBody, progressListener);
            progressRequestBody.setCanceledListener(canceledListener);
        }

        Request.Builder requestBuilder = new Request.Builder();

        if(headersMap != null && !headersMap.isEmpty()) {
            for(Map.Entry<String, String> header : headersMap.entrySet()){
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }


        return requestBuilder
                .url(url)
                .post(progressRequestBody != null ?  progressRequestBody : requestBody)
                .build();

    }


    /**
     * Looks up the type from the name's extension in the platform file name map, so "scan.jpg"
     * gives "image/jpeg"; unknown extensions fall back to application/octet-stream.
     */
    private String guessMimeType(String fileName) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = fileNameMap.getContentTypeFor(fileName);
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    /**
     * A null map gives an empty array; otherwise the array holds one Param per entry, in the map's
     * iteration order.
     */
    private static Param[] map2Params(final Map<String, Object> params) {
        if (params == null)
            return new Param[0];
        int size = params.size();
        Param[] res = new Param[size];

        int i = 0;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            res[i++] = new Param(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return res;
    }


    /**
     * Posts to the main thread, so onFailure always runs there; a null callback is skipped
     * silently.
     */
    private void sendFailedStringCallback(final String msg, final ResultCallback callback) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
    }


    /**
     * Uses the same main-thread delivery as failures; response is the body text as a String.
     */
    private void sendSuccessResultCallback(final boolean isSuccessful, final int code, final Object response, final ResultCallback callback) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResponse(isSuccessful, code, response);
                }
            }
        });
    }



    /**
     * Both methods are called on the main thread, and response in onResponse is the body text,
     * empty when the response had no body.
     */
    public interface ResultCallback {
        void onFailure(final String msg);

        void onResponse(final boolean isSuccessful, final int code, final Object response);
    }
}
