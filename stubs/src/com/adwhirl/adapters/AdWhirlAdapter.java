/*
 * Stand-in for AdWhirl's adapter settings (com.adwhirl.adapters), an ad service that is not
 * rebuilt here: it keeps the AdSense settings it is handed.
 */
package com.adwhirl.adapters;

public class AdWhirlAdapter {
    public static String googleAdSenseCompanyName;
    public static String googleAdSenseAppName;
    public static String googleAdSenseExpandDirection;

    public static void setGoogleAdSenseCompanyName(String name) {
        googleAdSenseCompanyName = name;
    }

    public static void setGoogleAdSenseAppName(String name) {
        googleAdSenseAppName = name;
    }

    public static void setGoogleAdSenseExpandDirection(String direction) {
        googleAdSenseExpandDirection = direction;
    }
}
