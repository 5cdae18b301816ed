/*
 * Tests whether a string has any non-whitespace content, logging the argument first.
 */
package com.raldetix.client.android.util;

import android.util.Log;

public class StringUtil {
    public static boolean isNotNull(String str){
        Log.e("StringUtil", String.valueOf(str));
        if(str != null && str != "" && str.trim().length() > 0) {
           return true; 
        }
        return false;
    }
}
