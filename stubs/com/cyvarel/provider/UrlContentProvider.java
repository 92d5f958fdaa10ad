/*
 * Stand-in for the system's URL provider: answers a query for content://<authority>/<app name>
 * with one row whose "url" column is the address registered for that app (the pay stand-in's).
 */
package com.cyvarel.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UrlContentProvider extends ContentProvider {

    private static final Map<String, String> sUrls = new HashMap<>();

    public static void setUrl(String appName, String url) {
        sUrls.put(appName, url);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"url"});
        String url = sUrls.get(uri.getLastPathSegment());
        if (url != null) {
            cursor.addRow(new Object[]{url});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
