/*
 * Tests OVREntitlementChecker.doAutomatedCheck from the launching activity's side. The check()
 * helper launches an activity, runs the check and idles until the run has settled. It then reads
 * the next started intent as the failure report sent to the home app, or returns null when nothing
 * was started. Each test builds up the platform's state step by step, so the order of calls inside
 * a test matters. The inherited app and OVR state are reset before every test.
 */
package com.lorletix.svclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.LorlaDor.Wands.Host;
import com.lorletix.aidl.RemoteConstants;
import com.lorletix.horizon.service.OVRService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The automated entitlement check and each way it fails. */
public class OVREntitlementCheckerTest extends PlatformHost {

    /** Runs the check on the launcher activity; returns the failure detail sent home, or null. */
    private String check() throws Exception {
        Activity activity = Host.launch(app);
        OVREntitlementChecker.doAutomatedCheck(activity);
        // Idling until the activity is finishing or a service connection has been unbound lets
        // both the failing and the passing path settle before the started intents are read;
        // without it the asynchronous bind and answer would not run.
        Host.idleUntil(() -> activity.isFinishing() || !shadowOf(app).getUnboundServiceConnections().isEmpty());
        Intent home = shadowOf(activity).getNextStartedActivity();
        // No started intent counts as a pass, but only if the activity is still alive, so null can
        // come back only for a passing check.
        if (home == null) {
            assertFalse(activity.isFinishing());
            return null;
        }
        // A failure must go to the home app's HomeActivity, naming the checked package and
        // carrying a detail string, which is what check() returns.
        assertEquals("com.lorletix.home/.HomeActivity", home.getComponent().flattenToShortString());
        assertEquals(app.getPackageName(), home.getStringExtra("extra_home_entitlement_fail_package"));
        return home.getStringExtra("extra_home_entitlement_fail_detail");
    }

    @Test
    public void failsWithoutTheServiceOnItsSignatureAndOnItsRefusal() throws Exception {
        // State accumulates across the three calls: with no platform package the detail is
        // SVC_NOT_FOUND, once installed but unsigned it is SVC_SIGNATURE, and once signed the
        // default service refuses with NOT_ENTITLED.
        assertEquals("ENTITLEMENT_FAIL_DETAIL_SVC_NOT_FOUND", check());
        Host.installPlatform(app);
        assertEquals("ENTITLEMENT_FAIL_DETAIL_SVC_SIGNATURE", check());
        signWithPlatformCertificate();
        assertEquals("ENTITLEMENT_FAIL_DETAIL_NOT_ENTITLED", check());
    }

    @Test
    public void eachAnswerOfTheService() throws Exception {
        FakePlatform platform = new FakePlatform();
        // answerWith has already installed, signed and routed the bind to this binder, so each
        // later assignment changes only what isAppEntitled returns.
        answerWith(platform);
        platform.entitlement = RemoteConstants.EntitlementResult.NOT_VR_SIGNED.ordinal();
        assertEquals("ENTITLEMENT_FAIL_DETAIL_NOT_VR_SIGNED", check());
        platform.entitlement = RemoteConstants.EntitlementResult.NOT_LOGGED_IN.ordinal();
        assertEquals("ENTITLEMENT_FAIL_DETAIL_NOT_LOGGED_IN", check());
        // For the value 42 the test expects the SVC_CONNECTION detail rather than one of the named
        // results.
        platform.entitlement = 42;
        assertEquals("ENTITLEMENT_FAIL_DETAIL_SVC_CONNECTION", check());
        platform.entitlement = RemoteConstants.EntitlementResult.ENTITLED.ordinal();
        assertNull(check());
    }

    @Test
    public void failedBindAndTheHomePackage() throws Exception {
        Host.installPlatform(app);
        signWithPlatformCertificate();
        // Install and signature both pass here, so marking the service component unbindable
        // isolates the bind failure, which must report SVC_BIND.
        shadowOf(app).declareComponentUnbindable(new ComponentName(OVRService.PACKAGE, OVRService.class.getName()));
        assertEquals("ENTITLEMENT_FAIL_DETAIL_SVC_BIND", check());

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Called with no idling, the check on an activity of the home package must start nothing
        // and leave the activity running.
        OVREntitlementChecker.doAutomatedCheck(home);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    /** An activity of the home package, which the check skips. */
    public static class HomeActivity extends Activity {
        @Override
        public String getPackageName() {
            // Matches the component package that check() expects failure reports to be sent to.
            return "com.lorletix.home";
        }
    }
}
