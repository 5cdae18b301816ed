package com.raldetix.client.android.util;

import android.util.Log;

public class StringUtil {
    /**
     * True only for non-null text with a non-whitespace character. Every input is logged.
     */
    public static boolean isNotNull(String arg0){
        Log.e("StringUtil", String.valueOf(arg0));
        if(arg0 != null && arg0 != "" && arg0.trim().length() > 0) {
           return true; 
        }
        return false;
    }
}
