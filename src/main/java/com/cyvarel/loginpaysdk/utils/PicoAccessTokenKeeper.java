/*
 * Persists the login credential in a private SharedPreferences file and tells whether the access
 * token or the refresh token has lapsed. writeAccessToken stores five AccessInfo values, and
 * readAccessToken rebuilds an AccessInfo from them, defaulting to empty strings and zeros. The
 * refresh time is kept separately: saveRefreshTokenTime stamps the current clock, both isOverTime
 * checks compare the clock with stored times, and clear wipes everything.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvarel.loginpaysdk.auth.AccessInfo;

/**
 * 把登入凭证保存在 SharedPreferences 中
 */
public class PicoAccessTokenKeeper {

    private static final String PREFERENCES_NAME = "com_cyvarel_loginpaysdk";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_ACCESS_TIME = "access_time";
    private static final String KEY_REFRESH_TOKEN_TIME = "refresh_token_time";
    /**
     * refresh token 的有效期：10 天
     */
    private static final long REFRESH_TOKEN_LIFETIME_MS = 864000000L;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void writeAccessToken(Context context, AccessInfo accessInfo) {
        if (context == null || accessInfo == null) {
            return;
        }
        // apply updates the in-memory values at once and writes them to disk in the background;
        // the refresh token time is left as it was.
        preferences(context).edit()
                .putString(KEY_ACCESS_TOKEN, accessInfo.getAccessToken())
                .putString(KEY_OPEN_ID, accessInfo.getOpenId())
                .putString(KEY_REFRESH_TOKEN, accessInfo.getRefreshToken())
                .putLong(KEY_EXPIRES_IN, accessInfo.getExpiresTime())
                .putLong(KEY_ACCESS_TIME, accessInfo.getAccessTIme())
                .apply();
    }

    /**
     * @return 保存的凭证；没有登入时各项为空
     */
    public static AccessInfo readAccessToken(Context context) {
        SharedPreferences pref = preferences(context);
        return new AccessInfo(pref.getString(KEY_ACCESS_TOKEN, ""), pref.getString(KEY_OPEN_ID, ""),
                pref.getString(KEY_REFRESH_TOKEN, ""), pref.getLong(KEY_EXPIRES_IN, 0),
                pref.getLong(KEY_ACCESS_TIME, 0));
    }

    public static void clear(Context context) {
        if (context != null) {
            // Removes every key in the file, the refresh token time included.
            preferences(context).edit().clear().apply();
        }
    }

    public static void saveRefreshTokenTime(Context context) {
        preferences(context).edit().putLong(KEY_REFRESH_TOKEN_TIME, System.currentTimeMillis()).apply();
    }

    public static long getRefreshTokenTime(Context context) {
        return preferences(context).getLong(KEY_REFRESH_TOKEN_TIME, 0);
    }

    public static boolean isOverTime4RefreshToken(Context context) {
        // The limit is 10 × 86,400,000 ms = 864,000,000 ms. With no saved time the stored value is
        // 0, so the whole clock value counts as elapsed and the result is true.
        return System.currentTimeMillis() - getRefreshTokenTime(context) > REFRESH_TOKEN_LIFETIME_MS;
    }

    /**
     * access token 自取得起超过 expires_in 秒即过期
     */
    public static boolean isOverTime4AccessToken(Context context) {
        SharedPreferences pref = preferences(context);
        // expires_in is in seconds, hence the * 1000. An access time of 1,000,000 ms with
        // expires_in 7200 lapses once the clock passes 8,200,000 ms.
        return System.currentTimeMillis() - pref.getLong(KEY_ACCESS_TIME, 0)
                > pref.getLong(KEY_EXPIRES_IN, 0) * 1000L;
    }
}
