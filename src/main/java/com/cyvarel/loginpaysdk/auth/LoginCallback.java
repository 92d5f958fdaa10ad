package com.cyvarel.loginpaysdk.auth;

import android.os.Bundle;

import com.cyvarel.loginpaysdk.exception.PicoException;

/**
 * 登入结果回调
 */
public interface LoginCallback {

    /**
     * 登入成功
     *
     * @param values the keys of {@link com.cyvarel.loginpaysdk.auth.sso.Login#decodeJson(String)}
     */
    void onComplete(Bundle values);

    /**
     * Called for errors that the authorization page or the WebView report.
     */
    void onPicoException(PicoException e);

    /**
     * Also called when the user denies access or closes the dialog.
     */
    void onCancel();
}
