package com.cyvarel.loginpaysdk.net;

/**
 * 帐号服务器的地址
 */
public class ApiEndpoints {

    /**
     * 帐号服务器的根地址，如 "http://host:port"；由宿主在发出请求前设定
     */
    public static String BASE_URL = "";
}
