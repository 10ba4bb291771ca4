/*
 * A single callback that receives a numeric scanner state code with its message.
 */
package com.dorrania.sdk.api;

/**
 * SAN状态码事件处理类
 *
 */
public interface ScanEventListener {
    void onEvent(int state, String msg);
}
