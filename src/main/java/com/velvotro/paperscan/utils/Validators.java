/*
 * Null-or-empty checks for strings and collections; a string of only spaces counts as not empty.
 */
package com.velvotro.paperscan.utils;

import java.util.Collection;

public class Validators {

    /**
     * null或长度为0的字符串视为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * null或没有元素的集合视为空
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
