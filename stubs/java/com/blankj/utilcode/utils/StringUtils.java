/*
 * Small working stand-in for the AndroidUtilCode library's StringUtils; written for this project
 * from its callers.
 */
package com.blankj.utilcode.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
