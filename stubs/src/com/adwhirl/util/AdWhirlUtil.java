/*
 * Stand-in for AdWhirl's utilities (com.adwhirl.util), an ad service that is not rebuilt here:
 * it keeps the app tag it is handed.
 */
package com.adwhirl.util;

public class AdWhirlUtil {
    public static String nnTag;

    public static void setNNTag(String tag) {
        nnTag = tag;
    }
}
