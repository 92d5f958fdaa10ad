package com.lorletix.svclib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.callback.OVROfferListCallback;

import java.util.List;

/**
 * Provides Java interfaces and classes to access VR services provided by the Oculus platform.
 *
 * Call {@link #initialize(Context)} when your application starts, after that call any method you
 * want to fetch data or do any transactions.
 */
@SuppressLint({
    "BadMethodUse-android.util.Log.v",
    "BadMethodUse-android.util.Log.d",
    "BadMethodUse-android.util.Log.i",
    "BadMethodUse-android.util.Log.w",
    "BadMethodUse-android.util.Log.e"
    })
public class OVR {

    /**
     * Manages the connection to the Oculus VR Service; null until {@link #initialize(Context)}
     * is called.
     */
    private static OVRServiceManager sServiceManager;
    // Filled only by loadProfileAsync, on a background thread; the profile getters return null
    // until that load succeeds.
    public static OVRProfile sProfile;

    private static final String TAG = OVR.class.getSimpleName();
    private static final String SERVICE_PACKAGE = "com.lorletix.horizon";
    private static final String SERVICE_COMPONENT = "com.lorletix.horizon.service.OVRService";

    public static enum ServiceState {NOT_FOUND, SIGNATURE_INVALID, SIGNATURE_VERIFIED}

    private static final String EXTRA_HOME_ENTITLEMENT_FAIL_PACKAGE = "extra_home_entitlement_fail_package";
    private static final String EXTRA_HOME_ENTITLEMENT_FAIL_DETAIL = "extra_home_entitlement_fail_detail";

    public static enum EntitlementFailureDetail {
        ENTITLEMENT_FAIL_DETAIL_SVC_BIND, ENTITLEMENT_FAIL_DETAIL_NOT_ENTITLED,
        ENTITLEMENT_FAIL_DETAIL_NOT_LOGGED_IN, ENTITLEMENT_FAIL_DETAIL_SVC_NOT_FOUND,
        ENTITLEMENT_FAIL_DETAIL_SVC_SIGNATURE, ENTITLEMENT_FAIL_DETAIL_NOT_VR_SIGNED,
        ENTITLEMENT_FAIL_DETAIL_SVC_CONNECTION
    }

    /**
     * Throws an IllegalStateException if this library is not initialized.
     */
    private static void assertIsInitialized() {
        // Every data request goes through the service manager, so calling one before initialize
        // fails fast here instead of with a NullPointerException.
        if (sServiceManager == null) {
            throw new IllegalStateException("You must call initialize() before you can request data.");
        }
    }

    /**
     * Closes the connection to Oculus Service.
     */
    public static void disconnect() {
        if (sServiceManager != null) {
            sServiceManager.disconnect();
            // Clearing the field lets a later initialize() build and connect a fresh manager.
            sServiceManager = null;
        }
    }

    /**
     * Returns the list of owned IAP products (from app owners) by the requesting user.
     */
    public static void getIAPEntitlements(String applicationId,
            OVREntitlementListCallback callback) {
        assertIsInitialized();
        sServiceManager.getIAPEntitlements(applicationId, callback);
    }

    /**
     * Returns the list of Offers by this app owner.
     */
    public static void getIAPOffers(String applicationId,
            OVROfferListCallback callback) {
        assertIsInitialized();
        sServiceManager.getIAPOffers(applicationId, callback);
    }

    /**
     * Returns the user ID of the currently logged-in user.
     */
    public static String getProfileID() {
        // Null both before loadProfileAsync finishes and after a failed load, so callers must
        // handle null.
        return sProfile == null ? null : sProfile.id;
    }

    /**
     * Returns the locale of the currently logged-in user.
     */
    public static String getProfileLocale() {
        return sProfile == null ? null : sProfile.locale;
    }

    /**
     * Returns the name of the currently logged-in user.
     */
    public static String getProfileName() {
        return sProfile == null ? null : sProfile.name;
    }

    /**
     * Returns information about the state of the Oculus platform service.
     */
    public static ServiceState getServiceAvailability(PackageManager packageManager) {
        Intent serviceIntent = getServiceIntent();
        List<ResolveInfo> infos = packageManager.queryIntentServices(serviceIntent, 0);
        Log.d(TAG, "isServiceAvailable matched: " + infos.size());

        // Check if only one service is found. If there are more than one
        // intent filter services found, it is a problem
        ServiceState state;
        // Zero matches means the service is not installed, and more than one is treated as
        // ambiguous, so both give NOT_FOUND.
        if (infos.size() == 1) {
            try {
                if (OVRPackageUtils.validateServiceSignature(packageManager, SERVICE_PACKAGE))
                    state = ServiceState.SIGNATURE_VERIFIED;
                else
                    state = ServiceState.SIGNATURE_INVALID;
            } catch (PackageManager.NameNotFoundException e) {
                // The explicit component already resolved, so a missing package here means it was
                // removed between the query and the signature check.
                Log.e(TAG, "Impossible error, package not found: " + SERVICE_PACKAGE, e);
                state = ServiceState.NOT_FOUND;
            }
        } else {
            state = ServiceState.NOT_FOUND;
        }
        return state;
    }

    protected static Intent getServiceIntent() {
        final Intent serviceIntent = new Intent();
        // An explicit component makes the intent resolve only to this package's service, never to
        // another app that declares a matching filter.
        serviceIntent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_COMPONENT));
        return serviceIntent;
    }

    public static OVRServiceManager getServiceManager() {
        return sServiceManager;
    }

    /**
     * Prepares to connect to the Oculus Service.
     */
    public static void initialize(Context context) {
        // Repeated calls are ignored while a manager exists, so the first context passed wins
        // until disconnect().
        if (sServiceManager == null) {
            sServiceManager = new OVRServiceManager(context);
            sServiceManager.connectInBackground();
        }
    }

    public static void launchIAPCheckoutFlow(String iapSku,
            OVREntitlementListCallback callback) {
        assertIsInitialized();
        sServiceManager.launchIAPCheckoutFlow(iapSku, callback);
    }

    /**
     * Asynchronously load user profile information.
     * Caller will be notified via OnCompleteListener.onSuccess() when loading is
     * successful. If the loading fails, OnCompleteListener.onFailure will be called.
     */
    @SuppressLint("BadMethodUse-java.lang.Thread.start")
    public static void loadProfileAsync(final Context context,
            final OnCompleteListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Constructed off the main thread; sProfile is only replaced on success, so a
                    // failed load keeps any earlier profile.
                    sProfile = new OVRProfile(context);
                    // Both listener methods run on this worker thread, not the main thread.
                    listener.onSuccess();
                } catch (Exception e) {
                    // Any exception, including one thrown by onSuccess itself, ends up here and
                    // reports failure.
                    listener.onFailure();
                }
            }
        }).start();
    }

    @SuppressLint({"BadMethodUse-android.content.Context.startActivity"})
    public static void onLicenseFailed(Activity activity, EntitlementFailureDetail detail) {
        Log.d("OVR", "OVR.onLicenseFailed()");
        // The failure screen is always Home's activity; the extras tell it which package failed
        // and why.
        final ComponentName homeActivityComponent = new ComponentName("com.lorletix.home",
                "com.lorletix.home.HomeActivity");
        final Intent linkEntitlementFailIntent = new Intent();
        linkEntitlementFailIntent.setComponent(homeActivityComponent);
        linkEntitlementFailIntent.putExtra(EXTRA_HOME_ENTITLEMENT_FAIL_PACKAGE,
                activity.getPackageName());
        linkEntitlementFailIntent.putExtra(EXTRA_HOME_ENTITLEMENT_FAIL_DETAIL,
                detail.toString());
        activity.startActivity(linkEntitlementFailIntent);
        // Finishing makes the failed app leave the foreground right after handing off to Home.
        activity.finish();
    }

}
