/*
 * Receives either the raw response body or a wrapped failure; AsyncPicoRunner calls these on the
 * main thread.
 */
package com.cyvarel.loginpaysdk.net;

import com.cyvarel.loginpaysdk.exception.PicoException;

/**
 * 网络请求回调，在主线程调用
 */
public interface RequestListener {

    void onComplete(String response);

    void onException(PicoException e);
}
