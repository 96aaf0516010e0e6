/*
 * Stand-in for the in-app billing inventory: the SKUs the user owns.
 */
package com.gardeza.hasher.iab;

import java.util.Set;

public class Inventory {

    private final Set<String> mOwned;

    Inventory(Set<String> owned) {
        mOwned = owned;
    }

    public boolean hasPurchase(String sku) {
        return mOwned.contains(sku);
    }
}
