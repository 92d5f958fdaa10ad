/*
 * Base class for the svclib Robolectric tests. Before each test it takes a fresh application,
 * disconnects OVR and clears its cached profile, and it disconnects OVR again after each test, so
 * OVR's static state does not carry over between tests. signWithPlatformCertificate gives the
 * platform service package the same signature as the "android" package. answerWith combines
 * install, signing and routing the service's bind to a given binder. FakePlatform returns whatever
 * its fields hold.
 */
package com.lorletix.svclib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.RemoteException;

import com.LorlaDor.Wands.Host;
import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.horizon.service.OVRService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The svclib tests' host: the start's host setup, and what only a test may do. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformHost {

    /**
     * Re-read from RuntimeEnvironment in fresh() before every test.
     */
    protected Application app;

    @Before
    public void fresh() {
        app = RuntimeEnvironment.getApplication();
        OVR.disconnect();
        // Cleared so that profile assertions do not see a profile loaded by an earlier test.
        OVR.sProfile = null;
    }

    @After
    public void disconnect() {
        OVR.disconnect();
    }

    /** A test's own call: the stand-in service is signed with the platform's certificate. */
    protected void signWithPlatformCertificate() {
        // The same Signature value is given to both packages; the tests expect this match to make
        // OVR report SIGNATURE_VERIFIED.
        Signature platform = new Signature("0a0b0c0d");
        PackageInfo system = new PackageInfo();
        system.packageName = "android";
        system.signatures = new Signature[]{platform};
        shadowOf(app.getPackageManager()).installPackage(system);
        // This edits the already-installed package info, so Host.installPlatform must have run
        // first.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(OVRService.PACKAGE).signatures =
                new Signature[]{platform};
    }

    /** The installed, verified platform service answers through this binder instead. */
    protected void answerWith(OVRServiceInterface.Stub binder) {
        Host.installPlatform(app);
        signWithPlatformCertificate();
        ComponentName service = new ComponentName(OVRService.PACKAGE, OVRService.class.getName());
        // Only a bind whose intent names exactly this component receives the given binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service, binder);
    }

    /** A service whose every answer the test sets. */
    protected static class FakePlatform extends OVRServiceInterface.Stub {
        /**
         * Returned as is by isAppEntitled; it defaults to 0.
         */
        int entitlement;
        /**
         * Null by default, which the library turns into an error answer.
         */
        Bundle result;
        Intent checkout;
        /**
         * When true, both IAP queries throw RemoteException.
         */
        boolean fails;

        @Override
        public int isAppEntitled() {
            return entitlement;
        }

        @Override
        public Bundle getIAPEntitlements(String type, Bundle callerInfo) throws RemoteException {
            // Entitlements share the offers' result and failure flag, so one setting drives both
            // queries.
            return getIAPOffers(type, callerInfo);
        }

        @Override
        public Bundle getIAPOffers(String type, Bundle callerInfo) throws RemoteException {
            if (fails) {
                throw new RemoteException("service died");
            }
            return result;
        }

        @Override
        public Intent getIAPCheckoutFlowIntent(String sku, Bundle callerInfo) {
            // Null unless a test sets it.
            return checkout;
        }
    }
}
