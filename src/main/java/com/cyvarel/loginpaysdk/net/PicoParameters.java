/*
 * Collects request parameters in insertion order and serialises them as an
 * application/x-www-form-urlencoded body for AsyncPicoRunner.
 */
package com.cyvarel.loginpaysdk.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数
 */
public class PicoParameters {

    /**
     * LinkedHashMap keeps insertion order in the output. Putting an existing key again replaces
     * its value but keeps its original position.
     */
    private final LinkedHashMap<String, String> mParams = new LinkedHashMap<>();

    /**
     * @param appKey 发出请求的应用，可为 ""；不随请求发送，需要的参数由调用方放入
     */
    public PicoParameters(String appKey) {
    }

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    public void put(String key, long value) {
        // Numbers are stored as decimal text; for example, 42 becomes "42".
        mParams.put(key, String.valueOf(value));
    }

    /**
     * @return application/x-www-form-urlencoded 形式
     */
    public String encodeUrl() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                // A separator goes only between pairs, so a single pair has no '&' and an empty
                // map encodes to an empty string.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are UTF-8 percent-encoded, with spaces written as '+', and a
                // null value is sent as an empty string. For example, {a=1, b="x y"} gives
                // a=1&b=x+y.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached in normal running.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
