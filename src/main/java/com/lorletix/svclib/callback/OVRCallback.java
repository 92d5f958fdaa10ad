package com.lorletix.svclib.callback;

/**
 * Receives the items a service call returned, or its error code.
 */
public interface OVRCallback<T> {

    /**
     * Items arrive as an array, while onError carries only a numeric code.
     */
    void onSuccess(T[] items);

    void onError(int errorCode);
}
