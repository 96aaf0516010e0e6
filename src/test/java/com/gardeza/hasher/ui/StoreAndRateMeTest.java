/*
 * Checks the side menu's rate and share options, and the rate-me prompt shown when the main screen
 * starts. The prompt's gate reads a launch count and a first-launch time from the
 * "hashtagger_prefs" shared preferences. The launched helper writes both values, so a test can
 * place itself just before or past the threshold. The prompt helper returns the latest dialog only
 * while it is showing. The tests cover the store link, the share intent and its no-handler toast,
 * the positive, later and never buttons, and the counting done by shouldShowRateMe.
 */
package com.gardeza.hasher.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.hasher.AppTestBase;
import com.gardeza.hasher.R;
import com.gardeza.hasher.ui.components.RateMeBaseActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating and sharing the app from the side menu (J17) and the rate-me prompt (J18). */
public class StoreAndRateMeTest extends AppTestBase {

    /**
     * One day in milliseconds, the same unit as System.currentTimeMillis, used to backdate the
     * first launch.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("hashtagger_prefs", Context.MODE_PRIVATE);
    }

    /**
     * shouldShowRateMe increments the stored count, so storing 6 makes the next check count as the
     * seventh launch. The first launch is backdated by firstLaunchAgo milliseconds.
     */
    private static void launched(long count, long firstLaunchAgo) {
        prefs().edit().putLong("launch_count", count)
                .putLong("date_first_launch", System.currentTimeMillis() - firstLaunchAgo).commit();
    }

    private static MaterialDialog prompt() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A dialog that was dismissed stays the latest dialog, so isShowing is what tells a prompt
        // that is up from one closed earlier.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void sideMenuRatesAndSharesTheApp() {
        HashtagListActivity main = startMain();
        ListView options = main.findViewById(R.id.lv_options);
        options.performItemClick(null, 2, 2);
        // Position 2 is rate, which opens the app's store page through a market: URI.
        assertEquals("market://details?id=com.gardeza.hasher", shadowOf(main).getNextStartedActivity().getDataString());

        options.performItemClick(null, 5, 5);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.share_us_text), share.getStringExtra(Intent.EXTRA_TEXT));

        // checkActivities(true) makes the shadow refuse intents that no activity resolves, so the
        // same share tap now takes the no-handler path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        options.performItemClick(null, 5, 5);
        assertEquals("No app can share the app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promptShowsAtTheSeventhLaunchAfterTwoDays() {
        launched(6, 3 * DAY);
        HashtagListActivity main = startMain();
        assertEquals("Rate Hasher", prompt().getTitleView().getText().toString());
        // Rating sends the user to the store, and the next start shows that it also stops later
        // prompts.
        prompt().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.gardeza.hasher", shadowOf(main).getNextStartedActivity().getDataString());
        startMain();
        assertNull(prompt());
    }

    @Test
    public void laterAsksAgainAtTheNextLaunchAndNeverDoesNot() {
        launched(6, 3 * DAY);
        startMain();
        // The neutral button leaves the prompt due at the next start; the negative button stops it
        // for good.
        prompt().getActionButton(DialogAction.NEUTRAL).performClick();
        startMain();
        prompt().getActionButton(DialogAction.NEGATIVE).performClick();
        startMain();
        assertNull(prompt());
    }

    @Test
    public void shouldShowRateMeCountsLaunchesAndDays() {
        Context context = RuntimeEnvironment.getApplication();
        // Seven calls bring the count to 7, yet the seventh still returns false, so the count
        // alone does not trigger the prompt; the age check that follows is also needed.
        for (int launch = 1; launch < 7; launch++) {
            assertFalse(RateMeBaseActivity.shouldShowRateMe(context));
        }
        assertFalse(RateMeBaseActivity.shouldShowRateMe(context));
        assertEquals(7, prefs().getLong("launch_count", 0));

        // The boundary case: a first launch one minute short of two days keeps the prompt off,
        // while exactly two days turns it on, both at a count of 6 plus the current call.
        launched(6, 2 * DAY - 60000);
        assertFalse(RateMeBaseActivity.shouldShowRateMe(context));
        launched(6, 2 * DAY);
        assertTrue(RateMeBaseActivity.shouldShowRateMe(context));

        // Once never is set, the check returns false without counting, so the count stays at 7
        // from the previous call.
        RateMeBaseActivity.neverShowRateMe(context);
        assertFalse(RateMeBaseActivity.shouldShowRateMe(context));
        assertEquals(7, prefs().getLong("launch_count", 0));
    }
}
