/*
 * Turns a token JSON response into a TokenModel, mapping missing string fields to empty strings
 * and storing an absolute expiry time in milliseconds.
 */
package com.velvotro.paperscan.utils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.velvotro.paperscan.model.TokenModel;

public class JsonEntityUtils {


    public static String getNotNullString(JSONObject jsonObject, String key){

        String val =  jsonObject.getString(key);

        if(val == null) {
            return "";
        }

        return val;


    }

    public static TokenModel getAccessToken(JSONObject jo) throws JSONException {
        TokenModel tokenModel = new TokenModel();

        tokenModel.setAccessToken(getNotNullString(jo, "access_token"));
        tokenModel.setTokenType(getNotNullString(jo, "token_type"));

        long expiresIn = jo.getLongValue("expires_in");//token的有效期，单位秒
        // 记下失效时间，提前一分钟
        long curTime = System.currentTimeMillis();
        // Expiry is now plus expires_in seconds minus one minute, so expires_in 7200 gives now +
        // 7,140,000 ms.
        tokenModel.setExpireTime(curTime + expiresIn * 1000L - 60000L);


        return tokenModel;
    }
}
