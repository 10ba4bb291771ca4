/*
 * Generic outcome callback: data on success, or an integer code and message on failure.
 */
package com.velvotro.paperscan.interfaces;

/**
 * 通用回调接口
 */
public interface CommonCallback {
    void onSuccess(Object data);
    void onFailed(int code, String result);
}
