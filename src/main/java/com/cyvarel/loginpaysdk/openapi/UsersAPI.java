/*
 * Requests user information for the open id and access token fixed at construction, posting them
 * with a timestamp to BASE_URL/userInfo.
 */
package com.cyvarel.loginpaysdk.openapi;

import android.content.Context;

import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.net.AsyncPicoRunner;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;

/**
 * 用户信息接口
 */
public class UsersAPI {

    private final Context mContext;
    private final String mOpenId;
    private final String mAccessToken;

    public UsersAPI(Context context, String openId, String accessToken) {
        mContext = context;
        mOpenId = openId;
        mAccessToken = accessToken;
    }

    public void getUserInfo(RequestListener listener) {
        PicoParameters params = new PicoParameters("");
        params.put("open_id", mOpenId);
        // The timestamp is taken in milliseconds at call time, so every call sends a fresh value.
        params.put("timestamp", System.currentTimeMillis());
        params.put("access_token", mAccessToken);
        new AsyncPicoRunner(mContext).requestAsync(ApiEndpoints.BASE_URL + "/userInfo", params,
                "POST", listener);
    }
}
