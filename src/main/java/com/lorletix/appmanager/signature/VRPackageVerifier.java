package com.lorletix.appmanager.signature;

import android.content.pm.PackageManager;

/**
 * Tells whether a package is signed with the platform's certificate, as the device's
 * PackageManager reports both.
 */
public class VRPackageVerifier {

    private static final String PLATFORM_PACKAGE = "android";

    /**
     * @throws PackageManager.NameNotFoundException when the package isn't there
     */
    public boolean verifyOculusSigFromPackage(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException {
        // Throws for a missing package, where checkSignatures alone would just return a non-match
        // code.
        packageManager.getPackageInfo(packageName, 0);
        // Only an exact match with the framework package's signature counts.
        return packageManager.checkSignatures(PLATFORM_PACKAGE, packageName) == PackageManager.SIGNATURE_MATCH;
    }
}
