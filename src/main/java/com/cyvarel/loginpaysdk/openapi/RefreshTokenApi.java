/*
 * Builds a refresh-token grant and posts it to BASE_URL/refreshtoken through AsyncPicoRunner. The
 * raw reply goes to the caller's listener on the main thread.
 */
package com.cyvarel.loginpaysdk.openapi;

import android.content.Context;

import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.net.AsyncPicoRunner;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;

/**
 * 用 refresh token 换取新的 access token
 */
public class RefreshTokenApi {

    private final Context mContext;

    private RefreshTokenApi(Context context) {
        mContext = context;
    }

    public static RefreshTokenApi create(Context context) {
        return new RefreshTokenApi(context);
    }

    /**
     * Sends app_id, refresh_token, grant_type=refresh_token and a millisecond timestamp, in that
     * order. Parsing the reply is left to the listener.
     */
    public void refreshToken(String appId, String refreshToken, RequestListener listener) {
        PicoParameters params = new PicoParameters(appId);
        params.put("app_id", appId);
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");
        params.put("timestamp", System.currentTimeMillis());
        new AsyncPicoRunner(mContext).requestAsync(ApiEndpoints.BASE_URL + "/refreshtoken", params,
                "POST", listener);
    }
}
