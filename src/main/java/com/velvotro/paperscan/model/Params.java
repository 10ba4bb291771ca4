/*
 * Wraps one request argument, a URL or a parameter map, as an Object that the reader casts back.
 */
package com.velvotro.paperscan.model;

/**
 * 请求参数：请求地址或参数Map
 */
public class Params {

    private Object object;

    public Params(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
