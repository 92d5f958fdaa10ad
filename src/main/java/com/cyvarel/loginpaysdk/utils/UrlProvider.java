/*
 * Queries a content provider for the base URL stored under an app name and appends a path suffix
 * to it.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * 向系统的 URL provider 查询服务地址
 */
public class UrlProvider {

    public static final String AUTHORITY = "com.cyvarel.provider.url";

    /**
     * @return 应用 appName 的地址加上 "/" + suffix；没有 provider 或没有地址时为 ""
     */
    public static String getUrl(String appName, String suffix, ContentResolver resolver) {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + appName);
        // try-with-resources closes the cursor; only the url column of the first row is read.
        try (Cursor cursor = resolver.query(uri, new String[]{"url"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // A stored base "B" with suffix "pay" gives "B/pay".
                return cursor.getString(0) + "/" + suffix;
            }
        }
        return "";
    }
}
