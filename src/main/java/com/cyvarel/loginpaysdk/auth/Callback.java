/*
 * Implementers receive one boolean outcome and a message string per call.
 */
package com.cyvarel.loginpaysdk.auth;

/**
 * 登入、登出结果回调
 */
public interface Callback {

    void loginCallback(boolean isSuccess, String message);
}
