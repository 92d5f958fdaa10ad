package com.lorletix.svclib;

/**
 * Told when an asynchronous load ends.
 */
public interface OnCompleteListener {

    /**
     * Neither method carries data or a reason.
     */
    void onSuccess();

    void onFailure();
}
