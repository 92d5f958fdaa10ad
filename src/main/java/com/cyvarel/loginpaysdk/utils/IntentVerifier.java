/*
 * Answers two yes-or-no checks on intents used with the User Center client, using only whether
 * data is present, whether the client is installed and whether some activity resolves the intent.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 检查与 User Center 客户端往来的 Intent；只用设备的 PackageManager 能告知的信息
 */
public class IntentVerifier {

    /**
     * 授权结果只在有数据且 User Center 客户端已安装时接受
     */
    public static boolean verifyResponse(Context context, UserCenterManager.UserCenterInfo userCenterInfo, Intent data) {
        return data != null && userCenterInfo != null && userCenterInfo.isInstalled();
    }

    /**
     * 目标界面须由设备上已安装的应用提供
     */
    public static boolean checkSignature(Context context, Intent intent) {
        // Returns true whenever any installed activity matches the intent.
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }
}
