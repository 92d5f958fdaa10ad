package com.htc.viveport.internal;

/**
 * The app's identity in the store: its app id, set by the engine's side, and its app key.
 */
public class Identity {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final Identity sInstance = new Identity();

    /**
     * Both start as "" rather than null until set.
     */
    private String mAppId = "";
    private String mAppKey = "";

    private Identity() {
    }

    public static Identity getInstance() {
        return sInstance;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public void setAppKey(String appKey) {
        mAppKey = appKey;
    }
}
