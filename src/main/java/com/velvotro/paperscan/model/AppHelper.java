/*
 * Builds HTTP Authorization header values and obtains an OAuth access token. getAccessToken reuses
 * the stored token while its stored expiry is still in the future. Otherwise it posts to the
 * gateway's auth/oauth/token endpoint, sending the Basic client credentials from
 * getRequestTokenAuthorization. A successful response is parsed into a TokenModel and written to
 * the same accessToken, tokenType and tokenExpireTime keys that getAuthorization reads when given
 * null. The model is then handed to the caller's CommonCallback. Local precondition failures
 * report code -1, while request or token failures report code 0.
 */
package com.velvotro.paperscan.model;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.velvotro.paperscan.MyApp;
import com.velvotro.paperscan.asynctask.BaseHttpTask;
import com.velvotro.paperscan.interfaces.AsyncTaskDataCallback;
import com.velvotro.paperscan.interfaces.AsyncTaskFailCallback;
import com.velvotro.paperscan.interfaces.AsyncTaskSuccessCallback;
import com.velvotro.paperscan.interfaces.CommonCallback;
import com.velvotro.paperscan.utils.JsonEntityUtils;
import com.velvotro.paperscan.utils.LogUtils;
import com.velvotro.paperscan.utils.SecurityUtils;
import com.velvotro.paperscan.utils.Sp;

import java.util.HashMap;
import java.util.Map;

/**
 * App通用辅助类
 */
public class AppHelper {
    private static final String TAG = AppHelper.class.getSimpleName();

    /**
     * 获取请求token的Authorization
     */
    public static String getRequestTokenAuthorization() {
        // With no active configuration this returns an empty string rather than null. Every path
        // returns a non-null string.
        ConfigModel configModel = AppConfig.getConfigModel();
        // 配置为空
        if (configModel == null) {
            return "";
        }
        String clientId = configModel.getClientId();
        String clientSecret = configModel.getClientSecret();
        // 获取clientId和clientSecret组合成的Base64字符串
        String base64 = SecurityUtils.getBase64(clientId + ":" + clientSecret);
        // Example: clientId app and clientSecret s are joined as app:s, and the result is Basic
        // followed by the encoding of that text.
        return "Basic " + base64;
    }

    /**
     * 获取请求的Authorization值
     */
    public static String getAuthorization(TokenModel tokenModel) {
        String tokenType;
        String accessToken;
        // A non-null model takes priority. Otherwise the values last stored by getAccessToken are
        // used, and each defaults to an empty string.
        if (tokenModel != null) {
            tokenType = tokenModel.getTokenType();
            accessToken = tokenModel.getAccessToken();
        } else {
            tokenType = Sp.getString(MyApp.getApplication(), "tokenType", "");
            accessToken = Sp.getString(MyApp.getApplication(), "accessToken", "");
        }
        // Example: type Bearer and token abc give Bearer abc. With no model and nothing stored,
        // the result is a single space.
        return tokenType + " " + accessToken;
    }

    /**
     * 获取accessToken
     *
     * @param forceRequest true:强制重新请求
     */
    public static void getAccessToken(Context context, boolean forceRequest, final CommonCallback callback) {
        // A null context, or an Activity that is finishing or destroyed, fails with code -1 before
        // any lookup or request.
        if (context == null) {
            if(callback != null) {
                callback.onFailed(-1, "context上下文对象为空");
            }
            return;
        }
        if (context instanceof Activity && (((Activity) context).isFinishing() ||
                ((Activity) context).isDestroyed())) {
            if(callback != null) {
                callback.onFailed(-1, "context页面已经销毁");
            }
            return;
        }

        // 当前时间戳
        long curTime = System.currentTimeMillis();
        // 从本地取出过期时间
        long expireTime = Sp.getLong(context, "tokenExpireTime", curTime);
        // 从本地取出accessToken类型
        String tokenType = Sp.getString(context, "tokenType", "");
        // 从本地取出accessToken
        String accessToken = Sp.getString(context, "accessToken", "");
        // 强制请求或已过期时需要重新获取
        boolean needRequest = forceRequest || expireTime <= curTime;
        // When no expiry is stored, the default is curTime, so expireTime <= curTime holds and a
        // request is made. Example: a stored expiry 1000 ms in the future skips the request and
        // returns the cached values.
        if (!needRequest) {
            LogUtils.debug(TAG, "不需要重新请求令牌，本地令牌未过期");
            if (callback != null) {
                callback.onSuccess(new TokenModel(accessToken, tokenType, expireTime));
            }
            return;
        }
        LogUtils.debug(TAG, "需要重新请求令牌");
        Map<String, String> headersMap = new HashMap<>();
        // Checking the configuration here makes a missing environment fail with -1, rather than
        // sending a request whose Authorization header would be empty.
        ConfigModel configModel = AppConfig.getConfigModel();
        // 配置是空的
        if (configModel == null) {
            if (callback != null) {
                callback.onFailed(-1, "环境配置为空");
            }
            return;
        }

        String authorization = getRequestTokenAuthorization();

        headersMap.put("Authorization", authorization);

        // 授权模式
        String grantType = configModel.getGrantType();
        BaseHttpTask task = new BaseHttpTask(context, false, "", headersMap);
        // 标记为请求token
        task.setRequestToken(true);
        // The success callback casts result.getObject() to TokenModel, so this data callback must
        // return a TokenModel or null.
        task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject data) throws JSONException {
                return JsonEntityUtils.getAccessToken(data);
            }
        });
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                LogUtils.debug(TAG, "令牌获取成功");
                TokenModel tokenModel = (TokenModel) result.getObject();

                // When the response yields no token, nothing is stored and the request counts as
                // failed.
                if (tokenModel == null) {
                    if (callback != null) {
                        callback.onFailed(0, "令牌为空");
                    }
                    return;
                }

                // 更新token信息到本地
                Sp.setString(MyApp.getApplication(), "accessToken", tokenModel.getAccessToken());
                Sp.setString(MyApp.getApplication(), "tokenType", tokenModel.getTokenType());
                Sp.setLong(MyApp.getApplication(), "tokenExpireTime", tokenModel.getExpireTime());

                // All three keys have been updated by this point. Later calls therefore reuse this
                // token until its expiry, and getAuthorization(null) builds the header from it.
                if (callback != null) {
                    callback.onSuccess(tokenModel);
                }
            }
        });
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                // The message stays empty when no Results is supplied, and this path always
                // reports code 0.
                String msg = "";
                if (result != null) {
                    msg = result.getMessage();
                }
                LogUtils.error(TAG, "获取令牌失败：" + msg);
                if (callback != null) {
                    callback.onFailed(0, msg);
                }
            }
        });

        // The gateway value is concatenated as is, so it must end with a slash. Example: gateway
        // x/ gives x/auth/oauth/token.
        String httpUrl = configModel.getGateway() + "auth/oauth/token";
        // 转换为Params对象
        Params urlParams = new Params(httpUrl);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("grant_type", grantType);

        // grant_type is the only body field, because the client credentials travel in the
        // Authorization header instead.
        Params bodyParams = new Params(paramsMap);
        task.execute(urlParams, bodyParams);
    }
}
