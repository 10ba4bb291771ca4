/*
 * Sends a POST request through OkHttpManager and reports the result as a Results object on the
 * main thread. execute optionally shows a progress dialog, and doHttpRequest checks the network
 * and the URL before dispatching asynchronously. If a check fails, the Results goes straight to
 * onPostExecute. After a successful dispatch, doHttpRequest returns null, onPostExecute ignores
 * it, and the real result arrives later from the OkHttp callbacks. onResp turns the response body
 * into Results and hands the parsed JSON to the data callback. onPostExecute then dismisses the
 * dialog and routes the result to the success or fail callback, or to a toast. The callbacks and
 * the token flag are read only when a response is handled, so they should be set before execute to
 * be sure they take effect.
 */
package com.velvotro.paperscan.asynctask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvotro.paperscan.MyApp;
import com.velvotro.paperscan.interfaces.AsyncTaskDataCallback;
import com.velvotro.paperscan.interfaces.AsyncTaskFailCallback;
import com.velvotro.paperscan.interfaces.AsyncTaskSuccessCallback;
import com.velvotro.paperscan.model.Params;
import com.velvotro.paperscan.model.Results;
import com.velvotro.paperscan.utils.HttpUtils;
import com.velvotro.paperscan.utils.JsonEntityUtils;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.NetWorkUtil;
import com.velvotro.paperscan.utils.OkHttpManager;
import com.velvotro.paperscan.utils.ToastUtil;
import com.winupon.andframe.bigapple.utils.ProgressDialogUtils;
import com.velvotro.paperscan.utils.Validators;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BaseHttpTask {
    private final static String TAG = BaseHttpTask.class.getSimpleName();

    /**
     * Bound to the main looper, so the dialog, the toasts and the callbacks run on the UI thread
     * whichever thread OkHttp calls back on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean cancelable = true;
    private boolean isShowProgressDialog = true;
    private String tip = "请稍候...";

    private Map<String, String> headersMap;
    private String userAgent;
    /**
     * When true, a response whose success flag is neither "1" nor "true" is still reported as a
     * success, with an empty message and the data callback's result.
     */
    private boolean isRequestToken;
    private final Context context;

    private AsyncTaskDataCallback asyncTaskDataCallback;
    private AsyncTaskFailCallback asyncTaskFailCallback;
    private AsyncTaskSuccessCallback asyncTaskSuccessCallback;


    public BaseHttpTask(Context context, boolean isShowProgressDialog, String userAgent, Map<String, String> headersMap) {
        this.context = context;
        this.isShowProgressDialog = isShowProgressDialog;
        this.userAgent = userAgent;
        // headersMap and userAgent are passed unchanged to every postAsync call.
        this.headersMap = headersMap;
    }

    public void setRequestToken(boolean requestToken) {
        isRequestToken = requestToken;
    }

    /**
     * A null map is sent as an empty one. The outcome reaches onPostExecute through onResponse or
     * onFailure, or as "请求异常" when the request can't be built or dispatched.
     */
    private void doOkHttpAsyn(String httpUrl, Map<String, Object> parameterMap) {
        if (parameterMap == null) {
            parameterMap = new HashMap<>();
        }

        try {
            // Runs on the map before it is logged and sent, so the log shows the parameters as
            // they are posted.
            HttpUtils.deleteEmptyParam(parameterMap);
            LogUtils.debug(TAG, "请求地址：" + httpUrl + "，请求参数：" + JSON.toJSONString(parameterMap));

            OkHttpManager.postAsync(httpUrl, new OkHttpManager.ResultCallback() {
                @Override
                public void onResponse(boolean isSuccessful, int code, Object response) {
                    LogUtils.debug(TAG, "okHttpResp--code：" + code + "，response：" + response);

                    Results result = onResp((String) response);

                    onPostExecute(result);

                }

                @Override
                public void onFailure(String errorMsg) {

                    LogUtils.error(TAG, "onError:" + errorMsg);
                    Results result = new Results(false, errorMsg, false);

                    onPostExecute(result);
                }
            }, headersMap, parameterMap, userAgent);

        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures thrown while building or dispatching the request, before any OkHttp
            // callback can run.
            onPostExecute(new Results(false, "请求异常"));
        }

    }

    private Results doHttpRequest(Params... params) {
        Results result = null;
        // When MyApp.isOfflineMode is set, the availability check is skipped and the request goes
        // ahead.
        if (!MyApp.isOfflineMode && !NetWorkUtil.isNetworkAvailable(context)) {
            ToastUtil.showToast(context, "请先连接Wifi");
            result = new Results(false, "网络不可用，请检查网络设置");
            return result;
        }
        try {
            // params[0] must hold the URL as a String. Calling with no params, or with a
            // non-String there, throws; the catch below turns that into "请求异常".
            String httpUrl = (String) params[0].getObject();
            if (Validators.isEmpty(httpUrl)) {
                result = new Results(false, "请求异常");
                return result;
            }

            Map<String, Object> parameterMap;
            if (params.length > 1) {
                // The second parameter is cast without a check. A value of the wrong type also
                // ends in the catch block.
                parameterMap = (Map<String, Object>) params[1].getObject();
            } else {
                parameterMap = new HashMap<String, Object>();
            }

            // Dispatch does not block, so result stays null here. That null tells execute's
            // onPostExecute to do nothing and leave reporting to the callbacks.
            doOkHttpAsyn(httpUrl, parameterMap);
        } catch (Exception e) {
            result = new Results(false, "请求异常");
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Returns "连接服务器失败" for an empty body and "服务器返回数据错误" if parsing throws. Otherwise the result
     * follows the "success" flag and isRequestToken.
     */
    private Results onResp(String response) {
        Results result;

        if (Validators.isEmpty(response)) {
            result = new Results(false, "连接服务器失败");
        } else {
            LogUtils.debug(TAG, response);
            try {
                JSONObject jsonObject = JSON.parseObject(response);
                String successFlag = jsonObject.getString("success");
                String message = JsonEntityUtils.getNotNullString(jsonObject, "message");

                // Moves the entries of a non-empty "data" object up to the top level. For example,
                // {"success":"1","message":"ok","data":{"id":5}} becomes
                // {"success":"1","message":"ok","id":5}. A key inside data replaces a top-level
                // key with the same name.
                if ("1".equals(successFlag) || "true".equals(successFlag)) {
                    // Flatten the fields of "data" into the top-level object
                    Object object = jsonObject.get("data");
                    if (object != null && object instanceof JSONObject) {
                        JSONObject dataJsonObject = (JSONObject) object;
                        // An empty data object is left in place under "data".
                        if (dataJsonObject.size() > 0) {
                            jsonObject.remove("data");
                            Iterator<Map.Entry<String, Object>> it = dataJsonObject.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, Object> entry = it.next();
                                String key = entry.getKey();
                                Object value = entry.getValue();
                                jsonObject.put(key, value);
                            }
                        }
                    }
                    // Resets the variable so that the result's payload is only what the data
                    // callback returns. If there is no callback, or the callback throws (the
                    // exception is only printed), the payload is null.
                    object = null;
                    if (asyncTaskDataCallback != null) {
                        try {
                            object = asyncTaskDataCallback.dataCallback(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    result = new Results(true, message, object);
                } else if (isRequestToken) {
                    Object object = null;
                    if (asyncTaskDataCallback != null) {
                        try {
                            object = asyncTaskDataCallback.dataCallback(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    result = new Results(true, "", object);
                } else {
                    // A failure carries the raw response string as its payload, together with the
                    // server's message.
                    result = new Results(false, message, response);
                    result.setWork(true);
                }
            } catch (Exception e) {
                LogUtils.error(TAG, e.getMessage());
                e.printStackTrace();
                result = new Results(false, "服务器返回数据错误");
            }
        }
        return result;
    }

    private void onPostExecute(final Results result) {
        // Null only comes from execute after a successful dispatch, when there is nothing to
        // report yet.
        if(result == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isShowProgressDialog)
                    ProgressDialogUtils.instance(context).dismiss(handler);

                // Without the matching callback, a toast is shown only when the dialog is enabled
                // and the message is not empty. A task created with the dialog off reports nothing
                // visible.
                if (result.isSuccess()) {
                    if (asyncTaskSuccessCallback != null) {
                        asyncTaskSuccessCallback.successCallback(result);
                    } else {
                        if (isShowProgressDialog) {
                            if(!Validators.isEmpty(result.getMessage())) {
                                ToastUtil.showToast(context, result.getMessage());
                            }
                        }
                    }
                } else {
                    if (asyncTaskFailCallback != null) {
                        asyncTaskFailCallback.failCallback(result);
                    } else {
                        if (isShowProgressDialog) {
                            if(!Validators.isEmpty(result.getMessage())) {
                                ToastUtil.showToast(context, result.getMessage());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the dialog, then runs the network check and the dispatch on the calling thread. Only
     * the server's answer comes back asynchronously.
     */
    public void execute(Params... params) {

        if (isShowProgressDialog) {
            ProgressDialogUtils.instance(getContext()).show(tip, cancelable);
        }
        Results results = doHttpRequest(params);

        onPostExecute(results);
    }

    public void setAsyncTaskDataCallback(AsyncTaskDataCallback asyncTaskDataCallback) {
        this.asyncTaskDataCallback = asyncTaskDataCallback;
    }

    public void setAsyncTaskFailCallback(AsyncTaskFailCallback asyncTaskFailCallback) {
        this.asyncTaskFailCallback = asyncTaskFailCallback;
    }

    public void setAsyncTaskSuccessCallback(AsyncTaskSuccessCallback asyncTaskSuccessCallback) {
        this.asyncTaskSuccessCallback = asyncTaskSuccessCallback;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Read only in execute, and only when the progress dialog is shown, to decide whether the user
     * can dismiss it.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
}
