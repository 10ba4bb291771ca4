/*
 * Converts a parsed fastjson JSONObject into a result object, and may throw JSONException.
 */
package com.velvotro.paperscan.interfaces;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public interface AsyncTaskDataCallback {
    Object dataCallback(JSONObject jsonObject) throws JSONException;
}
