/*
 * Removes every entry whose value is null from a parameter map, in place.
 */
package com.velvotro.paperscan.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HttpUtils {


    public static void deleteEmptyParam(Map<String, Object> resultMap){


        if(resultMap == null || resultMap.isEmpty()) {
            return;
        }

        // Keys are gathered first and removed after the loop, because removing from the map while
        // iterating its entry set would fail.
        Set<String> delKeys = new HashSet<String>();

        for(Map.Entry<String, Object> e : resultMap.entrySet()){
            if(e.getValue() == null){
                delKeys.add(e.getKey());
            }
        }

        for(String delKey : delKeys){
            resultMap.remove(delKey);
        }

    }
}
