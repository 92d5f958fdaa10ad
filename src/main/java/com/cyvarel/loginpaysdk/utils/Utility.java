/*
 * Reads one value from the app's own manifest meta-data and returns it as text, or an empty string
 * when there is none.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 工具类
 */
public class Utility {

    /**
     * 读取 AndroidManifest 中 application 的 meta-data
     *
     * @return 没有该项时为 ""
     */
    public static String getAppKey(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // aapt 会把纯数字的值存成数字，所以按 Object 取出
            Object value = metaData == null ? null : metaData.get(key);
            // A numeric value 123 becomes "123", and a boolean becomes "true".
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find the app's own package also yields an empty string.
            return "";
        }
    }
}
