/*
 * Stand-in for an in-app billing purchase: the SKU bought.
 */
package com.gardeza.hasher.iab;

public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
