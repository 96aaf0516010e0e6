/*
 * Drives the premium purchase started from the side menu. The donate option starts the premium
 * screen for a result, and buy presses its donate button. Analytics log lines and the stored
 * premium flag show the outcome. The billing helper's static state is set per test with markPaid
 * and reset, so a paid item makes the next press finish the screen with an OK result. That result
 * is handed back to the main screen, which hides the ad and the donate option. The second test
 * checks the already-owned path and that the start-up check keeps premium once granted.
 */
package com.gardeza.hasher.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.gardeza.hasher.AppTestBase;
import com.gardeza.hasher.R;
import com.gardeza.hasher.iab.IabHelper;
import com.gardeza.hasher.managers.PreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The premium purchase that hides the ads (J16). */
public class PremiumJobsTest extends AppTestBase {

    private static ListView options(Activity main) {
        return main.findViewById(R.id.lv_options);
    }

    /**
     * Sets up the premium screen from the given intent, presses donate and returns the screen, so
     * the caller can check whether it finished and what it returned.
     */
    private static PremiumActivity buy(Intent intent) {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        waitFor(() -> true);
        premium.findViewById(R.id.bt_donate).performClick();
        waitFor(() -> true);
        return premium;
    }

    /**
     * Looks for "action=<name>," among the "Analytics" log lines. The trailing comma stops a short
     * name from matching a longer one: "action=purchase," does not match "action=purchase_see,".
     */
    private static boolean sent(String action) {
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Analytics")) {
            if (hit.msg.contains("action=" + action + ",")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unpaidPurchaseFailsAndPaidOneHidesAdsAndDonateOption() {
        HashtagListActivity main = startMain();
        // Position 3 holds donate only while the user is not premium. The click passes 3 as both
        // the position and the id.
        assertEquals(R.string.donate, options(main).getItemAtPosition(3));
        options(main).performItemClick(null, 3, 3);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The result is later delivered back through started.intent, so it reaches the main screen
        // under this request code.
        assertEquals(5, started.requestCode);
        PremiumActivity premium = buy(started.intent);
        assertTrue(sent("purchase_see"));
        // Without a paid item, the press logs both the view and the failure, and the screen stays
        // open.
        assertTrue(sent("purchase_failed"));
        assertFalse(premium.isFinishing());
        assertFalse(PreferencesManager.isPremium(main));

        // Marking the item paid in the helper makes the same button press succeed.
        IabHelper.markPaid("premium");
        premium.findViewById(R.id.bt_donate).performClick();
        waitFor(premium::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(premium).getResultCode());
        assertTrue(shadowOf(premium).getResultIntent().getBooleanExtra("extra_premium", false));
        // The premium screen was built apart from the main screen, so its result has to be passed
        // to receiveResult by hand.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(premium).getResultIntent());

        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        // The header plus four options: donate is gone, so position 3 now holds a different
        // option.
        assertEquals(1 + 4, options(main).getCount());
        assertFalse(options(main).getItemAtPosition(3).equals(R.string.donate));
    }

    @Test
    public void alreadyOwnedIsHonouredAndTheStartCheckFollowsTheStore() {
        // The first buy completes the purchase, so the second buy finds the item already owned and
        // finishes at once with an OK result.
        IabHelper.markPaid("premium");
        buy(PremiumActivity.newInstance(RuntimeEnvironment.getApplication(), "DONATE"));

        PremiumActivity again = buy(PremiumActivity.newInstance(RuntimeEnvironment.getApplication(), "DONATE"));
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("You already have premium", ShadowToast.getTextOfLatestToast());
        assertTrue(sent("purchase_already_owned"));

        // Clearing the local flag means that only the check on start can set it again.
        PreferencesManager.setPremium(false, RuntimeEnvironment.getApplication());
        HashtagListActivity main = startMain();
        assertTrue(PreferencesManager.isPremium(main));
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());

        // After reset and going offline, the flag set by the previous start stays true.
        IabHelper.reset();
        goOffline();
        startMain();
        assertTrue(PreferencesManager.isPremium(main));
    }
}
