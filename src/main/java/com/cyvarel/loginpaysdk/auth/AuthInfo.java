/*
 * Reads the app id, app key, scope and redirect URL once, at construction, through
 * Utility.getAppKey, and returns them unchanged afterwards. SsoAuthHandler uses the id, scope and
 * redirect URL to build the authorize request and to recognise where it ends.
 */
package com.cyvarel.loginpaysdk.auth;

import android.content.Context;

import com.cyvarel.loginpaysdk.utils.Utility;

/**
 * 授权所需的应用配置，读自 AndroidManifest 的 meta-data
 */
public class AuthInfo {

    private final String mAppId;
    private final String mAppKey;
    private final String mScope;
    private final String mRedirectUrl;

    public AuthInfo(Context context) {
        mAppId = Utility.getAppKey(context, "pico_app_id");
        mAppKey = Utility.getAppKey(context, "pico_app_key");
        mScope = Utility.getAppKey(context, "pico_scope");
        mRedirectUrl = Utility.getAppKey(context, "pico_redirect_url");
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getScope() {
        return mScope;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }
}
