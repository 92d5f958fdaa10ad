/*
 * Requests a license through a message and checks the reply. getLicense builds a JSON body with
 * the app id and key, remembers non-empty values in static fields, and enqueues it with a
 * MyStatusCallback. When the result arrives, that callback splits the reply JSON into a message
 * and a signature and passes both raw to a GetLicenseCallback if one was given. It then always
 * runs verifyMessage, which acts only when a LicenseChecker was given. Verification uses the
 * remembered id and key, so it reflects the latest getLicense call with non-empty values, not
 * necessarily the call that produced the reply.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.htc.viveport.Api;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *Manage licenses.
 */
public class LicenseManager {

    private static final String LOG_TAG = LicenseManager.class.getSimpleName();

    private static final int MSG_GET_LICENSE = 143;

    /**
     * Set only by buildContent and read by verifyMessage to check the signature.
     */
    private static String sAppId = "";
    private static String sAppKey = "";

    /**
     * The reply reaches the GetLicenseCallback unverified; verifyMessage then receives a null
     * checker and does nothing.
     */
    public static void getLicense(Context context, Api.GetLicenseCallback callback, String appId, String key) {
        // Create a JSON object and wrap app id, and app key with it
        Message.create().setId(MSG_GET_LICENSE)
                .setContent(buildContent(appId, key))
                .setStatusCallback(new MyStatusCallback(callback))
                .enqueue(context);
    }

    public static void getLicense(Context context, Api.LicenseChecker licenseChecker, String appId,
                                  String key) {
        Message.create().setId(MSG_GET_LICENSE)
                .setContent(buildContent(appId, key))
                .setStatusCallback(new MyStatusCallback(licenseChecker))
                .enqueue(context);
    }

    /**
     * Wrap app id, and app key into this json object.
     *
     * @param appId app id
     * @param appKey app key
     * @return the json content as a string
     */
    private static String buildContent(String appId, String appKey) {
        // An empty id or key leaves the remembered value unchanged, but the JSON still carries the
        // argument as given.
        if (!TextUtils.isEmpty(appId)) {
            sAppId = appId;
        }

        if (!TextUtils.isEmpty(appKey)) {
            sAppKey = appKey;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", appId)
                    .put("app_key", appKey);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Can not build content with app_id and app_key", e);
        }
        return jsonObject.toString();
    }

    /**
     * Verify the license result and report it to the checker.
     *
     * @param message The message part of license result
     * @param signature The signature part of license result
     */
    private static void verifyMessage(Api.LicenseChecker licenseChecker, String message, String signature) {
        // Check if there is any error
        if (licenseChecker != null) {
            // Failures return early in this order: empty message, missing signature, bad
            // signature; onSuccess is reached only after all three checks pass.
            if (TextUtils.isEmpty(message)) {
                licenseChecker.onFailure(90003, "License message is empty");
                return;
            }

            // A reply without a signature is treated as an error report: code and message are read
            // from the message JSON, falling back to 99999 and an empty string when absent or
            // unparsable.
            if (TextUtils.isEmpty(signature)) {
                int errorCode = 99999;
                String errorMessage = "";
                try {
                    JSONObject json = new JSONObject(message);
                    errorCode = json.optInt("code", errorCode);
                    errorMessage = json.optString("message", errorMessage);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Can not parse code or message", e);
                }
                licenseChecker.onFailure(errorCode, errorMessage);
                return;
            }

            // Verify message
            if (!doVerifyMessage(sAppId, sAppKey, message, signature)) {
                licenseChecker.onFailure(90001, "License verification failed");
                return;
            }

            // Get license
            String content = message.substring(message.indexOf("\n") + 1);
            String decodedContent = new String(Base64.decode(content, Base64.DEFAULT));

            // Fields missing from the payload, or a payload that fails to parse, keep these
            // defaults of -1 and false, and onSuccess is still called with them.
            long issueTime = -1;
            long expirationTime = -1;
            int latestVersion = -1;
            boolean updateRequired = false;
            try {
                JSONObject json = new JSONObject(decodedContent);
                issueTime = json.optLong("issueTime", issueTime);
                expirationTime = json.optLong("expirationTime", expirationTime);
                latestVersion = json.optInt("latestVersion", latestVersion);
                updateRequired = json.optBoolean("updateRequired", updateRequired);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Can not parse data in license", e);
            }

            licenseChecker.onSuccess(issueTime, expirationTime, latestVersion, updateRequired);
        }
    }

    private static boolean doVerifyMessage(String appId, String signatureIRootPublicKey,
                                        String message, String signature) {
        boolean result = false;
        try {
            // The key argument, which is the remembered app key, is decoded from Base64 as an
            // X.509 RSA public key; any failure in decoding, key creation or verification is
            // logged and yields false.
            byte[] publicKeyBytes = Base64.decode(signatureIRootPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            // The signature covers the app id, a newline and the message, so verification fails if
            // the remembered id differs from the id that was signed.
            String signedMessage = appId + "\n" + message;
            Signature signatureService = Signature.getInstance("SHA1withRSA");
            signatureService.initVerify(publicKey);
            signatureService.update(signedMessage.getBytes());
            result = signatureService.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Can not verify message", e);
        }

        return result;
    }

    private static class MyStatusCallback implements Api.StatusCallback {

        /**
         * A given instance sets at most one of these, depending on the constructor; a null
         * argument leaves both null.
         */
        Api.GetLicenseCallback mCallback = null;
        Api.LicenseChecker mLicenseChecker = null;

        private MyStatusCallback(Api.GetLicenseCallback callback) {
            if (callback != null) {
                mCallback = callback;
            }
        }

        private MyStatusCallback(Api.LicenseChecker licenseChecker) {
            if (licenseChecker != null) {
                mLicenseChecker = licenseChecker;
            }
        }

        @Override
        public void onResult(int status, String message) {
            // "status" is not used.
            String licenseMessage = "";
            String licenseSignature = "";
            // An empty or unparsable result leaves both parts empty, which verifyMessage reports
            // as an empty-message failure.
            if (!TextUtils.isEmpty(message)) {
                try {
                    JSONObject json = new JSONObject(message);
                    licenseMessage = json.optString("message", licenseMessage);
                    licenseSignature = json.optString("signature", licenseSignature);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Can not parse message or signature for result: " + message, e);
                }
            }

            // The raw pair goes to the GetLicenseCallback before verification runs, and whatever
            // verification finds does not affect it.
            if (mCallback != null) {
                mCallback.onGetLicense(licenseMessage, licenseSignature);
            }

            verifyMessage(mLicenseChecker, licenseMessage, licenseSignature);
        }
    }
}
