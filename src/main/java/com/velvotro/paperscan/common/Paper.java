/*
 * Lists paper types by height in millimetres. A4, at 297, is the only constant.
 */
package com.velvotro.paperscan.common;

/**
 * 纸张类型，高度单位为毫米
 */
public enum Paper {
    A4(297);

    private final int height;

    Paper(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
