/*
 * Wraps a request's outcome: a success flag, a message and an optional result object, all fixed at
 * construction. A work flag can be set afterwards to mark that the server handled the request but
 * answered with failure.
 */
package com.velvotro.paperscan.model;

/**
 * 请求结果
 */
public class Results {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 提示信息
     */
    private String message;

    /**
     * 结果对象
     */
    private Object object;

    /**
     * 服务器已处理但返回失败
     */
    private boolean work;

    /**
     * Leaves object null and work false.
     */
    public Results(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Results(boolean success, String message, Object object) {
        this.success = success;
        this.message = message;
        this.object = object;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getObject() {
        return object;
    }

    public void setWork(boolean work) {
        this.work = work;
    }
}
