/*
 * Tests OVR's static API: service availability, IAP offers and entitlements, checkout, the
 * profile, and the error and timeout paths. Both callbacks append one text line to mAnswers, and
 * next() idles until a line is there and removes the oldest. Each call that answers therefore
 * needs exactly one next(), taken in call order. The tests rely on PlatformHost disconnecting OVR
 * and clearing its profile around every test.
 */
package com.lorletix.svclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.LorlaDor.Wands.Host;
import com.lorletix.horizon.service.OVRService;
import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.callback.OVROfferListCallback;
import com.lorletix.svclib.item.OVREntitlement;
import com.lorletix.svclib.item.OVROffer;
import com.lorletix.svclib.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** OVR's service, purchases and profile, and the task branches they rest on. */
public class OVRTest extends PlatformHost {

    /**
     * Answers in arrival order, shared by both callbacks; next() consumes from the front.
     */
    private final List<String> mAnswers = new ArrayList<>();

    private final OVROfferListCallback mOffers = new OVROfferListCallback() {
        @Override
        public void onSuccess(OVROffer[] items) {
            StringBuilder text = new StringBuilder("offers");
            for (OVROffer offer : items) {
                // Each offer adds " sku/name/price"; one offer with sku oak, name Oak wand and
                // price 0.99 gives "offers oak/Oak wand/0.99".
                text.append(" ").append(offer.sku).append("/").append(offer.name).append("/").append(offer.price);
            }
            mAnswers.add(text.toString());
        }

        @Override
        public void onError(int errorCode) {
            mAnswers.add("error " + errorCode);
        }
    };

    private final OVREntitlementListCallback mEntitlements = new OVREntitlementListCallback() {
        @Override
        public void onSuccess(OVREntitlement[] items) {
            // Only the count is recorded, so the tests check how many entitlements came back, not
            // their contents.
            mAnswers.add("entitlements " + items.length);
        }

        @Override
        public void onError(int errorCode) {
            mAnswers.add("error " + errorCode);
        }
    };

    private String next() {
        // Idles the host until some callback has answered, then returns the oldest answer.
        Host.idleUntil(() -> !mAnswers.isEmpty());
        return mAnswers.remove(0);
    }

    @Test
    public void serviceAvailabilityAndInitialize() {
        try {
            OVR.getIAPEntitlements("wands", mEntitlements);
            // Reached only if the call did not throw; a data call before initialize must fail with
            // an IllegalStateException naming initialize().
            throw new AssertionError("a data call before initialize must throw");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("initialize()"));
        }
        assertEquals(OVR.ServiceState.NOT_FOUND, OVR.getServiceAvailability(app.getPackageManager()));
        Host.installPlatform(app);
        // An installed package that is not signed with the platform certificate is reported as
        // SIGNATURE_INVALID, not NOT_FOUND.
        assertEquals(OVR.ServiceState.SIGNATURE_INVALID, OVR.getServiceAvailability(app.getPackageManager()));
        // initialize is still accepted with an invalid signature; the later data call must then
        // report code 4 through the callback instead of throwing.
        OVR.initialize(app);
        OVR.getIAPOffers("wands", mOffers);
        assertEquals("error 4", next());
    }

    @Test
    public void purchasesBehindTheServiceCheck() {
        Host.installPlatform(app);
        signWithPlatformCertificate();
        assertEquals(OVR.ServiceState.SIGNATURE_VERIFIED, OVR.getServiceAvailability(app.getPackageManager()));
        // The offer goes into the platform service's static data before initialize, so the first
        // query already sees it.
        OVRService.sPlatform.addOffer("wands", "oak", "Oak wand", "0.99");
        OVR.initialize(app);
        OVR.getIAPOffers("wands", mOffers);
        assertEquals("offers oak/Oak wand/0.99", next());
        OVR.getIAPEntitlements("wands", mEntitlements);
        assertEquals("entitlements 0", next());
        // An empty type is expected to come back as the service's ERROR_BAD_REQUEST code.
        OVR.getIAPOffers("", mOffers);
        assertEquals("error " + OVRService.ERROR_BAD_REQUEST, next());

        // After the manager is disconnected, the next call must still answer and leave exactly one
        // bound connection, so a fresh bind must not add a second one.
        OVR.getServiceManager().disconnect();
        OVR.getIAPOffers("wands", mOffers);
        assertEquals("offers oak/Oak wand/0.99", next());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        OVR.launchIAPCheckoutFlow("oak", mEntitlements);
        // Waits until the checkout activity has been started before Host answers it; the expected
        // answer is code 3.
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Host.answerCheckout(app);
        assertEquals("error 3", next());
    }

    @Test
    public void profileFromThePlatformOrNone() {
        // Index 0 marks that the listener was called and index 1 that it succeeded; an array lets
        // the anonymous listener write to it.
        boolean[] outcome = new boolean[2];
        OnCompleteListener listener = new OnCompleteListener() {
            @Override
            public void onSuccess() {
                outcome[0] = outcome[1] = true;
            }

            @Override
            public void onFailure() {
                outcome[0] = true;
            }
        };
        OVR.loadProfileAsync(app, listener);
        Host.idleUntil(() -> outcome[0]);
        // Without the platform package the load must fail and leave no profile name.
        assertEquals(false, outcome[1]);
        assertNull(OVR.getProfileName());

        Host.installPlatform(app);
        // The done flag is cleared first, or idleUntil would return at once with the first load's
        // result.
        outcome[0] = false;
        OVR.loadProfileAsync(app, listener);
        Host.idleUntil(() -> outcome[0]);
        assertTrue(outcome[1]);
        assertEquals("Wand Player", OVR.getProfileName());
        assertEquals("en_US", OVR.getProfileLocale());
        assertEquals(36, OVR.getProfileID().length());
    }

    @Test
    public void errorCodesOfAResultARemoteExceptionAndAPayloadThatCantBeBuilt() {
        FakePlatform platform = new FakePlatform();
        answerWith(platform);
        OVR.initialize(app);
        OVR.getIAPOffers("wands", mOffers);
        // FakePlatform's result is null by default, and a null bundle is expected to become code
        // 1.
        assertEquals("error 1", next());
        platform.fails = true;
        OVR.getIAPOffers("wands", mOffers);
        // A RemoteException from the service must also end in code 1 rather than propagate.
        assertEquals("error 1", next());

        Bundle payload = new Bundle();
        payload.putParcelableArray("payload", new Bundle[]{new Bundle()});
        // A payload holding one empty Bundle yields null when extracted as String, but one
        // OVREntitlement whose sku is null.
        assertNull(Util.extractPayloadList(payload, String.class));
        assertArrayEquals(new String[]{null}, new String[]{Util.extractPayloadList(payload, OVREntitlement.class)[0].sku});
    }

    @Test
    public void checkoutIntentThatNoActivityTakes() {
        FakePlatform platform = new FakePlatform();
        platform.checkout = new Intent().setComponent(new ComponentName(OVRService.PACKAGE, "NoSuchActivity"));
        answerWith(platform);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, so the missing checkout activity must surface as code 4.
        shadowOf(app).checkActivities(true);
        OVR.initialize(app);
        OVR.launchIAPCheckoutFlow("oak", mEntitlements);
        assertEquals("error 4", next());
    }

    @Test
    public void connectionThatNeverComesTimesOut() throws Exception {
        Host.installPlatform(app);
        signWithPlatformCertificate();
        OVR.initialize(app);
        OVR.getIAPOffers("wands", mOffers);
        // No binder is routed here, so the connection never arrives; the test relies on the
        // library's timeout being shorter than this real-time sleep before the main looper is run.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error 4", next());
    }
}
