package com.lorletix.svclib.callback;

import com.lorletix.svclib.item.OVREntitlement;

/**
 * Receives the IAP products the user owns.
 */
public interface OVREntitlementListCallback extends OVRCallback<OVREntitlement> {
}
