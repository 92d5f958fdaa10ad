/*
 * Stand-in for the platform's profile source: answers one row (id, locale, name) for the
 * signed-in user.
 */
package com.lorletix.horizon.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.UUID;

public class ProfileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.lorletix.horizon.profile";

    private final String mUserId = UUID.randomUUID().toString();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "locale", "name"});
        cursor.addRow(new Object[]{mUserId, "en_US", "Wand Player"});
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
