package com.lorletix.svclib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The logged-in user's profile, read at once from the platform's profile source.
 */
public class OVRProfile {

    public static final Uri PROFILE_URI = Uri.parse("content://com.lorletix.horizon.profile/profile");

    public final String id;
    public final String locale;
    public final String name;

    /**
     * @throws IllegalStateException when the platform has no profile source or no user
     */
    public OVRProfile(Context context) {
        // The cursor is closed on every path, including the throw.
        try (Cursor cursor = context.getContentResolver()
                .query(PROFILE_URI, new String[]{"id", "locale", "name"}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IllegalStateException("No profile at " + PROFILE_URI);
            }
            // Values come from the first row in projection order. Further rows are ignored, and a
            // null column gives a null field.
            id = cursor.getString(0);
            locale = cursor.getString(1);
            name = cursor.getString(2);
        }
    }
}
