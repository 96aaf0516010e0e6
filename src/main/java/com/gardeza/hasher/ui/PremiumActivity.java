/*
 * Shows the premium upgrade screen and runs the in-app purchase of the "premium" item through an
 * IabHelper. onCreate reads the caller's source label, builds the UI and starts helper setup. A
 * successful setup sets mHelperCreated and queries the inventory, so the stored premium flag
 * matches what is owned. The donate button only launches the purchase flow once that flag is set.
 * The purchase result comes back through onActivityResult to the helper, which calls the purchase
 * listener. A new or already-owned purchase stores premium, returns RESULT_OK with "extra_premium"
 * to the caller and closes the screen, and each outcome is sent to analytics under the source
 * label.
 */
package com.gardeza.hasher.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.gardeza.hasher.R;
import com.gardeza.hasher.iab.IabHelper;
import com.gardeza.hasher.iab.IabResult;
import com.gardeza.hasher.iab.Inventory;
import com.gardeza.hasher.iab.Purchase;
import com.gardeza.hasher.managers.PreferencesManager;
import com.gardeza.hasher.util.Log;

public class PremiumActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code given to launchPurchaseFlow, so the billing screen's result can be matched when
     * it comes back through onActivityResult.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    /**
     * Becomes true only inside a successful setup callback; until then onClick shows a problem
     * toast instead of starting a purchase.
     */
    private boolean mHelperCreated = false;
    private IabHelper mHelper;
    /**
     * Analytics label taken from the "extra_source" extra; it is null when the caller did not set
     * it.
     */
    private String mSource;

    /**
     * Callers start the screen with this intent; source becomes the label of every analytics event
     * sent here.
     */
    public static Intent newInstance (Context context, String source) {
        Intent result = new Intent (context, PremiumActivity.class);
        result.putExtra("extra_source", source);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the analytics event below so that the first event already carries the label.
        mSource = getIntent().getStringExtra("extra_source");

        setContentView(R.layout.activity_premium);

        setUIComponents();

        setActionbar();

        // Records that the screen was shown, before any purchase attempt.
        getTracker().send(new HitBuilders.EventBuilder().setCategory("premium").setAction("purchase_see").setLabel(mSource).build());
    }

    private void setUIComponents() {
        findViewById(R.id.bt_donate).setOnClickListener(this);

        try {
            // If construction or setup throws, the catch only logs, mHelperCreated stays false,
            // and taps on the button show the problem toast.
            mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    Log.d(this, "onIabSetupFinished result=" + result.isSuccess());
                    // A failed setup leaves purchases disabled and skips the inventory check, so
                    // the stored premium flag is left as it was.
                    if (result.isSuccess()) {
                        mHelperCreated = true;
                        checkPremium();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(this, "Problem initializing in-app purchases");
        }
    }

    private void setActionbar () {
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.premium_title);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Every menu item, including the Up arrow enabled in setActionbar, just closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (mHelperCreated) {
            try {
                // The "premium" item id must match the one checked in the purchase listener and in
                // checkPremium.
                mHelper.launchPurchaseFlow(this, "premium", REQUEST_CODE_PURCHASE, createIabPurchaseListener());
            } catch (Exception e) {
                // Purchase flow failed, reinitialize the helper
                mHelper.dispose();

                // The replacement helper is set up the same way as in setUIComponents, and a
                // successful setup runs checkPremium again.
                mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            mHelperCreated = true;
                            checkPremium();
                        }
                    }
                });
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.in_app_purchase_problem, Toast.LENGTH_SHORT).show();
        }
    }

    private IabHelper.OnIabPurchaseFinishedListener createIabPurchaseListener () {
        return new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                // Failures other than response 7 only log and send "purchase_failed"; the screen
                // stays open so the user can tap again.
                if (result.isFailure()) {
                    // 7: item already owned
                    if (result.getResponse() == 7) {
                        Log.d(this, "item already owned");
                        // Treated the same as a new purchase, so the caller gets
                        // extra_premium=true in the result intent.
                        Intent data = new Intent();
                        data.putExtra("extra_premium", true);
                        setResult(RESULT_OK, data);

                        PreferencesManager.setPremium(true, getApplicationContext());

                        Toast.makeText(getApplicationContext(), R.string.in_app_purchase_already_owned, Toast.LENGTH_SHORT).show();

                        getTracker().send(new HitBuilders.EventBuilder().setCategory("premium").setAction("purchase_already_owned").setLabel(mSource).build());

                        // setResult is called before finish so that the caller receives RESULT_OK.
                        finish();
                    } else {
                        Log.d(this, "check failed");
                        getTracker().send(new HitBuilders.EventBuilder().setCategory("premium").setAction("purchase_failed").setLabel(mSource).build());
                    }
                } else if (info.getSku().equals("premium")) {
                    Log.d(this, "check success");
                    Intent data = new Intent();
                    data.putExtra("extra_premium", true);
                    setResult(RESULT_OK, data);

                    PreferencesManager.setPremium(true, getApplicationContext());

                    Toast.makeText(getApplicationContext(), R.string.in_app_purchase_success, Toast.LENGTH_SHORT).show();

                    getTracker().send(new HitBuilders.EventBuilder().setCategory("premium").setAction("purchase_success").setLabel(mSource).build());

                    finish();
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not handle go to the default activity handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Queries owned purchases without blocking and writes true to the premium preference only if
     * "premium" is owned.
     */
    private void checkPremium() {
        try {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // Starts false, so a failed query writes false over a premium flag stored
                    // earlier.
                    boolean premium = false;

                    if (result.isSuccess()) {
                        premium = inventory.hasPurchase("premium");
                    }

                    Log.d(this, "Premium=" + premium);
                    PreferencesManager.setPremium(premium, getApplicationContext());
                }
            });
        } catch (Exception e) {
            // On an exception it only logs, and the stored preference is left as it was.
            Log.d(this, "Problem checking purchases");
        }
    }
}
