/*
 * Reads an offered product's sku, name and price from a service Bundle; a missing key leaves that
 * field null.
 */
package com.lorletix.svclib.item;

import android.os.Bundle;

/**
 * An IAP product the app offers.
 */
public class OVROffer {

    public final String sku;
    public final String name;
    public final String price;

    public OVROffer(Bundle payload) {
        sku = payload.getString("sku");
        name = payload.getString("name");
        price = payload.getString("price");
    }
}
