/*
 * Stand-in for the platform service com.lorletix.horizon/.service.OVRService. Its binder answers
 * the app's catalogue (offers the app's developer set up, here the host) as a "payload" array of
 * Bundles, the entitlements the user owns (none: nothing is ever paid), an "error_code" for a
 * request it can't serve, and a checkout intent for its CheckoutActivity. Its licence answer
 * always refuses: NOT_ENTITLED.
 */
package com.lorletix.horizon.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.aidl.RemoteConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OVRService extends Service {

    public static final String PACKAGE = "com.lorletix.horizon";
    public static final String CHECKOUT_ACTIVITY = PACKAGE + ".service.CheckoutActivity";
    /** Answered for a request without an application id. */
    public static final int ERROR_BAD_REQUEST = 2;

    /** The binder that the host registers for the service; the host makes a fresh one. */
    public static Platform sPlatform = new Platform();

    @Override
    public IBinder onBind(Intent intent) {
        return sPlatform;
    }

    public static class Platform extends OVRServiceInterface.Stub {

        private final Map<String, List<Bundle>> mOffers = new HashMap<>();

        /** The app's developer offers a product. */
        public synchronized void addOffer(String applicationId, String sku, String name, String price) {
            Bundle offer = new Bundle();
            offer.putString("sku", sku);
            offer.putString("name", name);
            offer.putString("price", price);
            if (!mOffers.containsKey(applicationId)) {
                mOffers.put(applicationId, new ArrayList<Bundle>());
            }
            mOffers.get(applicationId).add(offer);
        }

        @Override
        public int isAppEntitled() {
            return RemoteConstants.EntitlementResult.NOT_ENTITLED.ordinal();
        }

        @Override
        public synchronized Bundle getIAPOffers(String applicationId, Bundle callerInfo) {
            List<Bundle> offers = mOffers.get(applicationId);
            return applicationId == null || applicationId.isEmpty()
                    ? error() : payload(offers == null ? new ArrayList<Bundle>() : offers);
        }

        @Override
        public Bundle getIAPEntitlements(String applicationId, Bundle callerInfo) {
            return applicationId == null || applicationId.isEmpty() ? error() : payload(new ArrayList<Bundle>());
        }

        @Override
        public Intent getIAPCheckoutFlowIntent(String sku, Bundle callerInfo) {
            return new Intent().setComponent(new ComponentName(PACKAGE, CHECKOUT_ACTIVITY)).putExtra("sku", sku);
        }

        private static Bundle payload(List<Bundle> items) {
            Bundle result = new Bundle();
            result.putParcelableArray("payload", items.toArray(new Bundle[0]));
            return result;
        }

        private static Bundle error() {
            Bundle result = new Bundle();
            result.putInt("error_code", ERROR_BAD_REQUEST);
            return result;
        }
    }
}
