package com.cyvarel.loginpaysdk.pay;

/**
 * 支付结果回调
 */
public interface PaySdkCallBack {

    /**
     * @param code 返回码，见 {@link PayHelper#getMessage(String)}
     * @param msg  信息
     */
    void callback(String code, String msg);

    /**
     * Receives failures that carry no return code.
     */
    void exceptionCallBack(String errMsg);
}
