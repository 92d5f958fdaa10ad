/*
 * Checks whether the User Center package is installed and returns the answer as a UserCenterInfo
 * snapshot. getInstance builds a new manager on each call, and each getUserCenterInfo call asks
 * the PackageManager afresh, so a snapshot goes stale if the package is added or removed later.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 查询 Pico User Center 客户端的安装情况
 */
public class UserCenterManager {

    private static final String USER_CENTER_PACKAGE = "com.cyvarel.usercenter";

    private final Context mContext;

    private UserCenterManager(Context context) {
        // Holding the application context keeps a passed-in Activity from being retained.
        mContext = context.getApplicationContext();
    }

    public static UserCenterManager getInstance(Context context) {
        return new UserCenterManager(context);
    }

    public UserCenterInfo getUserCenterInfo() {
        boolean installed;
        try {
            // Only whether this call throws matters; the returned package info is discarded.
            mContext.getPackageManager().getPackageInfo(USER_CENTER_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return new UserCenterInfo(USER_CENTER_PACKAGE, installed);
    }

    /**
     * User Center 客户端信息
     */
    public static class UserCenterInfo {
        private final String mPackageName;
        private final boolean mInstalled;

        UserCenterInfo(String packageName, boolean installed) {
            mPackageName = packageName;
            mInstalled = installed;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public boolean isInstalled() {
            return mInstalled;
        }
    }
}
