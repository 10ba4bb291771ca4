/*
 * Base64-encodes a string's bytes in the platform default charset without line breaks; null or
 * empty input gives an empty string.
 */
package com.velvotro.paperscan.utils;

import org.apache.commons.net.util.Base64;

public class SecurityUtils {

    public static String getBase64(String str){

        if(Validators.isEmpty(str)){
            return "";
        }

        return Base64.encodeBase64StringUnChunked(str.getBytes());
    }
}
