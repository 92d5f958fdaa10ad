package com.lorletix.svclib.item;

import android.os.Bundle;

/**
 * An IAP product the user owns.
 */
public class OVREntitlement {

    public final String sku;

    public OVREntitlement(Bundle payload) {
        // Null when the payload has no "sku"; the payload itself must be non-null.
        sku = payload.getString("sku");
    }
}
