/*
 * Holds one set of login credentials and builds it from a Bundle produced by Login.decodeJson, a
 * raw server response, or a JSON string. Null strings become empty and unreadable expiry values
 * become 0. Every parser stamps the access time with the current clock.
 */
package com.cyvarel.loginpaysdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.cyvarel.loginpaysdk.auth.sso.Login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登入凭证：access token、open id、refresh token 与有效期
 */
public class AccessInfo {

    private String mAccessToken = "";
    private String mOpenId = "";
    private String mRefreshToken = "";
    /**
     * 有效期，单位秒
     */
    private long mExpiresTime;
    /**
     * 取得 access token 的时间，单位毫秒
     */
    private long mAccessTime;

    public AccessInfo(String accessToken, String openId, String refreshToken, long expiresTime, long accessTime) {
        // Null inputs are normalised to empty strings. The fields are set only here, so the
        // getters never return null.
        mAccessToken = accessToken == null ? "" : accessToken;
        mOpenId = openId == null ? "" : openId;
        mRefreshToken = refreshToken == null ? "" : refreshToken;
        mExpiresTime = expiresTime;
        mAccessTime = accessTime;
    }

    /**
     * 由 {@link Login#decodeJson(String)} 的结果读取，取得时间为现在
     */
    public static AccessInfo parseAccessToken(Bundle bundle) {
        // expires_in arrives as text in the Bundle, and parseLong turns it into a number. For
        // example, "7200" becomes 7200, while a missing or non-numeric value becomes 0.
        return new AccessInfo(bundle.getString("access_token"), bundle.getString("open_id"),
                bundle.getString("refresh_token"), parseLong(bundle.getString("expires_in")),
                System.currentTimeMillis());
    }

    /**
     * 由服务端的应答读取
     */
    public static AccessInfo parseAccessToken(String response) {
        return parseAccessToken(Login.decodeJson(response));
    }

    /**
     * 由 Unity 在 LoginCallback 收到的 json 读取
     *
     * @return 无法读取时为 null
     */
    public static AccessInfo parseAccessTokenForUnity(String accessTokenJson) {
        if (TextUtils.isEmpty(accessTokenJson)) {
            return null;
        }
        try {
            // optString and optLong substitute an empty string and 0 for absent keys. Only input
            // that is not a JSON object makes this method return null.
            JSONObject json = new JSONObject(accessTokenJson);
            return new AccessInfo(json.optString("access_token"), json.optString("open_id"),
                    json.optString("refresh_token"), json.optLong("expires_in"),
                    System.currentTimeMillis());
        } catch (JSONException e) {
            return null;
        }
    }

    private static long parseLong(String value) {
        try {
            // Null and empty text both give 0 without throwing. Non-numeric or out-of-range text
            // throws NumberFormatException, which is caught and also gives 0.
            return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public long getAccessTIme() {
        return mAccessTime;
    }

    /**
     * 有 access token 即为有效登入；是否过期由 PicoAccessTokenKeeper 判断
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mAccessToken);
    }
}
