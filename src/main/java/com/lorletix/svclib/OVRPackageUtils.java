package com.lorletix.svclib;

import android.content.pm.PackageManager;

import com.lorletix.appmanager.signature.VRPackageVerifier;

/**
 * Checks on the platform's packages.
 */
public class OVRPackageUtils {

    /**
     * @return whether the service package is signed with the platform's certificate
     * @throws PackageManager.NameNotFoundException when the package isn't there
     */
    public static boolean validateServiceSignature(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException {
        // The verifier holds no state, so a fresh one per call gives the same answer.
        return new VRPackageVerifier().verifyOculusSigFromPackage(packageManager, packageName);
    }
}
