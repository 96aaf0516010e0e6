/*
 * Stand-in for the in-app billing helper and the store behind it (a billing service can't be had
 * here). Setup succeeds and the store answers unpaid: the inventory holds no purchase and a
 * purchase flow ends as cancelled by the user. Only a test's own call to markPaid lets a purchase
 * of that SKU go through; a further purchase of it answers "already owned". Answers arrive on the
 * main thread, as the real helper's do.
 */
package com.gardeza.hasher.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Set<String> sPaid = new HashSet<String>();
    private static final Set<String> sOwned = new HashSet<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store accepts payment for this SKU. */
    public static synchronized void markPaid(String sku) {
        sPaid.add(sku);
    }

    /** For tests only: back to a store where nothing is paid or owned. */
    public static synchronized void reset() {
        sPaid.clear();
        sOwned.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(new HashSet<String>(sOwned));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener) {
        final IabResult result;
        final Purchase purchase;
        synchronized (IabHelper.class) {
            if (sOwned.contains(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned");
                purchase = null;
            } else if (sPaid.contains(sku)) {
                sOwned.add(sku);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                purchase = new Purchase(sku);
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled");
                purchase = null;
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /** No store screen is started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
