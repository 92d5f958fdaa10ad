/*
 * Runs a license check for an activity. The check is skipped for the home package and for packages
 * whose own signature verifies; otherwise it asks OVR whether the platform service is installed
 * and correctly signed, and only then binds to that service to ask about entitlement. Every
 * failure path goes through failure(), which passes the activity and a failure detail to
 * OVR.onLicenseFailed; that starts the home activity and finishes the checked one. A Checker owns
 * one binding and releases it after its connected or disconnected callback has run.
 */
package com.lorletix.svclib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.aidl.RemoteConstants;
import com.lorletix.appmanager.signature.VRPackageVerifier;

/**
 * Performs an automated license check.
 */
@SuppressLint({
    "BadMethodUse-android.util.Log.v",
    "BadMethodUse-android.util.Log.d",
    "BadMethodUse-android.util.Log.i",
    "BadMethodUse-android.util.Log.w",
    "BadMethodUse-android.util.Log.e"
    })
public class OVREntitlementChecker {
    
    private static final String TAG = OVREntitlementChecker.class.getSimpleName();

    /**
     * Does an automated entitlement check.
     */
    public static void doAutomatedCheck(Activity activity) {
        // The home package is exempt, and the package name must match this literal exactly for the
        // skip to apply.
        if (activity.getPackageName().equals("com.lorletix.home")) {
            Log.d(TAG, "Automated entitlement check was skipped for Home package.");
        } else {
            try {
                // A package whose own signature verifies needs no service round trip, so the
                // method returns before any binding; a NameNotFoundException falls through to the
                // service check instead of failing the license.
                if (new VRPackageVerifier()
                        .verifyOculusSigFromPackage(activity.getPackageManager(),
                                activity.getPackageName())) {
                    Log.d(TAG, "Package oculussig verified, entitlement check was skipped.");
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // if oculussig check fails, check with the svc anyway
                Log.e(TAG, "Failure verifying oculussig, checking with service... ", e);
            }
            
            // NOT_FOUND maps to SVC_NOT_FOUND and SIGNATURE_INVALID maps to SVC_SIGNATURE; only
            // SIGNATURE_VERIFIED goes on to the binding step.
            OVR.ServiceState state = OVR.getServiceAvailability(activity.getPackageManager());
            if (state == OVR.ServiceState.NOT_FOUND) {
                failure(activity, OVR.EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_NOT_FOUND);
                
            } else if (state == OVR.ServiceState.SIGNATURE_INVALID){
                failure(activity, OVR.EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_SIGNATURE);
                
            } else {
                // The check is asynchronous: doAutomatedCheck returns before the entitlement
                // answer arrives, and the activity keeps running unless a later failure finishes
                // it.
                new Checker(activity).check();
            }
        }
    }

    private static void failure(Activity activity, OVR.EntitlementFailureDetail detail) {
        Log.e(TAG, "Automated entitlement check failure: " + detail.toString());
        // onLicenseFailed calls finish() on the activity, so each failure ends the checked
        // activity.
        OVR.onLicenseFailed(activity, detail);
    }

    private static class Checker {
        private final Activity mActivity;
        private ServiceConnection mServiceConnection;

        public Checker(Activity activity) {
            mActivity = activity;
        }

        public void check() {

            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "Service connected!");
                    // isAppEntitled returns an int that is compared against EntitlementResult
                    // ordinals, so both ends of the binder must order that enum the same way. Any
                    // value matching none of the four compared ordinals is turned into a
                    // RemoteException, so it is reported as SVC_CONNECTION.
                    final OVRServiceInterface serviceInterface = OVRServiceInterface.Stub.asInterface(service);
                    try {
                        int result = serviceInterface.isAppEntitled();
                        if (result == RemoteConstants.EntitlementResult.NOT_VR_SIGNED.ordinal()) {
                            failure(mActivity, OVR.EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_VR_SIGNED);
                            
                        } else if (result == RemoteConstants.EntitlementResult.NOT_LOGGED_IN.ordinal()) {
                            failure(mActivity, OVR.EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_LOGGED_IN);
                            
                        } else if (result == RemoteConstants.EntitlementResult.ENTITLED.ordinal()) {
                            // ENTITLED only logs, and the activity carries on.
                            Log.d(TAG, "Service reported user is entitled.");
                            
                        } else if (result == RemoteConstants.EntitlementResult.NOT_ENTITLED.ordinal()) {
                            failure(mActivity, OVR.EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_NOT_ENTITLED);
                        } else {
                            throw new RemoteException();
                        }

                    } catch (RemoteException e) {
                        failure(mActivity, OVR.EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_CONNECTION);

                    } finally {
                        // Unbinding runs in finally, so the binding is released after every
                        // outcome, including after a failure has already finished the activity.
                        done();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // A lost connection counts as a connection failure.
                    failure(mActivity, OVR.EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_CONNECTION);
                    done();
                }
            };

            // When bindService returns false, neither callback will fire, so the failure is
            // reported here and done() is not needed.
            if (!mActivity.bindService(OVR.getServiceIntent(), mServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                failure(mActivity, OVR.EntitlementFailureDetail.ENTITLEMENT_FAIL_DETAIL_SVC_BIND);
            }
        }

        /**
         * unbindService throws IllegalArgumentException for a connection that is not bound;
         * catching it lets cleanup run more than once without crashing.
         */
        private void done() {
            try {
                mActivity.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Cleanup unbinding service: service was not bound.", e);
            }
        }
    }

}
