/*
 * Forwards messages to Android's debug, info and verbose logs, putting PicoSdk- before every tag
 * so all SDK output can be filtered together.
 */
package com.cyvarel.loginpaysdk.utils;

import android.util.Log;

/**
 * SDK 日志，统一加上前缀
 */
public class SdkLog {

    private static final String PREFIX = "PicoSdk-";

    public static void debug(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.v(PREFIX + tag, msg);
    }
}
