package com.htc.viveport;

/**
 * Callback types of the SDK.
 */
public class Api {

    /**
     * Receives the answer of one request: its status code and its result text.
     */
    public interface StatusCallback {
        void onResult(int statusCode, String result);
    }

    /**
     * Receives the licence as the store client answered it, before any verification.
     */
    public interface GetLicenseCallback {
        /**
         * message and signature are passed as received, so use them only after verifying one
         * against the other.
         */
        void onGetLicense(String message, String signature);
    }

    /**
     * Receives the verified licence, or why there is none.
     */
    public interface LicenseChecker {
        void onSuccess(long issueTime, long expirationTime, int latestVersion, boolean updateRequired);

        void onFailure(int errorCode, String errorMessage);
    }
}
