/*
 * Failure from the authorization dialog, which SsoAuthHandler hands to
 * LoginCallback.onPicoException.
 */
package com.cyvarel.loginpaysdk.exception;

/**
 * 授权界面返回的错误；错误码与出错的地址只随异常带出，不另外处理
 */
public class PicoDialogException extends PicoException {

    public PicoDialogException(String message, int errorCode, String failingUrl) {
        super(message);
    }
}
