package com.lorletix.svclib.callback;

import com.lorletix.svclib.item.OVROffer;

/**
 * Receives the IAP products the app offers.
 */
public interface OVROfferListCallback extends OVRCallback<OVROffer> {
}
