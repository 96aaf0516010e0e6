/*
 * Covers logging in and out of each network from the side menu's profile rows, the cached profile
 * data and the network settings. The logIn helper runs the whole OAuth round. It taps a row's
 * action and builds the log-in screen that was started. It fetches the URL that screen's web view
 * loads without following redirects, and hands the Location header to the web view client. It then
 * returns the screen's result to the main screen. Accounts are checked in the database, and names
 * and pictures in the preferences cache, whose timestamp decides whether a start fetches the
 * profile again. The mMain field holds the main screen each test started, so the row helpers can
 * read it.
 */
package com.gardeza.hasher.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardeza.hasher.AppTestBase;
import com.gardeza.hasher.R;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.UserInformation;
import com.gardeza.hasher.managers.AccountsManager;
import com.gardeza.hasher.managers.PreferencesManager;
import com.gardeza.hasher.network.InstagramConnector;
import com.gardeza.hasher.ui.HashtagListActivity;
import com.gardeza.hasher.ui.SettingsActivity;
import com.gardeza.hasher.ui.auth.OAuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log-in, log-out, the profile rows and the settings (J12-J15). */
public class AccountJobsTest extends AppTestBase {

    private HashtagListActivity mMain;

    /** The side menu's profile row of a network: picture, name and action. */
    private View profileRow(SocialNetwork network) {
        // A row is matched by the network stored as the tag of its action view, compared with ==.
        // When no row matches, the method returns null.
        LinearLayout rows = mMain.findViewById(R.id.ll_header_side_menu_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.tv_action).getTag() == network) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private String rowText(SocialNetwork network, int id) {
        // Throws NullPointerException when the network has no row, for example after it was turned
        // off in settings.
        return ((TextView) profileRow(network).findViewById(id)).getText().toString();
    }

    /** Opens the log-in page from the profile row and does what the page does once the user agrees. */
    private void logIn(SocialNetwork network) throws Exception {
        profileRow(network).findViewById(R.id.tv_action).performClick();
        IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, started.intent).setup().get();
        WebView page = oauth.findViewById(R.id.wv_auth);
        // The page loads its URL asynchronously, so this waits until a URL has been recorded.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        if (network == SocialNetwork.INSTAGRAM) {
            // Only Instagram's log-in URL is compared with the one the connector builds; the other
            // network's URL is just followed.
            assertEquals(InstagramConnector.getAuthUrl(oauth), shadowOf(page).getLastLoadedUrl());
        }
        // With redirects turned off, the 302 answer's Location header is the callback URL the page
        // would move to next.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        // True means the client handled the callback itself. The log-in screen is then expected to
        // finish with an OK result.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, connection.getHeaderField("Location")));
        waitFor(oauth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
        // The log-in screen was built apart from the main screen, so its result has to be passed
        // back by hand.
        shadowOf(mMain).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(oauth).getResultIntent());
    }

    @Test
    public void logInThroughThePageStoresTheAccountAndFillsTheProfileRow() throws Exception {
        mMain = startMain();
        logIn(SocialNetwork.INSTAGRAM);
        // The profile name arrives after a fetch, so the row is polled until it shows the name.
        waitFor(() -> rowText(SocialNetwork.INSTAGRAM, R.id.tv_name).equals("ana.photos"));
        assertEquals("Log out", rowText(SocialNetwork.INSTAGRAM, R.id.tv_action));

        logIn(SocialNetwork.TWITTER);
        waitFor(() -> rowText(SocialNetwork.TWITTER, R.id.tv_name).equals("bob"));
        assertEquals("https://api.twitter.com/images/bob_bigger.png",
                PreferencesManager.getUserInformationCachePicture(SocialNetwork.TWITTER, mMain));
        // Index 0 holds the Twitter account and index 1 the Instagram one, even though Instagram
        // logged in first. Twitter's token is stored as three parts joined by semicolons.
        assertEquals("21-bob-token;bob-secret;21", DBAccess.getInstance(mMain).getAccounts().get(0).getToken());
        assertEquals("11.ana-token", DBAccess.getInstance(mMain).getAccounts().get(1).getToken());
        // The header holds only the rows' buttons: a tap on it is no option.
        assertFalse(((ListView) mMain.findViewById(R.id.lv_options)).getAdapter().isEnabled(0));
    }

    @Test
    public void logOutRemovesTheAccountAndResetsTheRow() {
        // Adding the account directly skips the log-in page; the row still fetches its profile
        // once the screen starts.
        AccountsManager.getInstance(RuntimeEnvironment.getApplication()).addAccount("11.ana-token", SocialNetwork.INSTAGRAM);
        mMain = startMain();
        waitFor(() -> rowText(SocialNetwork.INSTAGRAM, R.id.tv_name).equals("ana.photos"));

        // With an account present, the action logs out, and the checks below read the result
        // without waiting.
        profileRow(SocialNetwork.INSTAGRAM).findViewById(R.id.tv_action).performClick();

        assertEquals("Instagram", rowText(SocialNetwork.INSTAGRAM, R.id.tv_name));
        assertEquals("Log in", rowText(SocialNetwork.INSTAGRAM, R.id.tv_action));
        assertTrue(DBAccess.getInstance(mMain).getAccounts().isEmpty());
        // Logging out also clears the cached username.
        assertEquals("", PreferencesManager.getUserInformationCacheUsername(SocialNetwork.INSTAGRAM, mMain));
    }

    /**
     * Stores a profile under the given name and backdates its cache timestamp by age milliseconds,
     * so the next start sees a cache that old.
     */
    private static void cacheProfile(String name, long age) {
        AccountsManager.getInstance(RuntimeEnvironment.getApplication()).updateUserInformationCache(SocialNetwork.INSTAGRAM,
                new UserInformation(name, "https://api.instagram.com/images/dan.png"));
        PreferencesManager.setUserInformationCacheTimestamp(SocialNetwork.INSTAGRAM, System.currentTimeMillis() - age,
                RuntimeEnvironment.getApplication());
    }

    @Test
    public void profileComesFromTheCacheForTenMinutesAndWhenOffline() {
        AccountsManager.getInstance(RuntimeEnvironment.getApplication()).addAccount("11.ana-token", SocialNetwork.INSTAGRAM);
        // A cache nine minutes old counts as fresh: the start shows the cached name.
        cacheProfile("cached", 9 * 60000);
        mMain = startMain();
        waitFor(() -> rowText(SocialNetwork.INSTAGRAM, R.id.tv_name).equals("cached"));

        // A cache eleven minutes old is stale: the start fetches the profile again and writes the
        // new name into the cache.
        cacheProfile("cached", 11 * 60000);
        mMain = startMain();
        waitFor(() -> rowText(SocialNetwork.INSTAGRAM, R.id.tv_name).equals("ana.photos"));
        assertEquals("ana.photos", PreferencesManager.getUserInformationCacheUsername(SocialNetwork.INSTAGRAM, mMain));

        cacheProfile("cached", 60 * 60000);
        // Even a cache an hour old is still shown while offline.
        goOffline();
        mMain = startMain();
        waitFor(() -> rowText(SocialNetwork.INSTAGRAM, R.id.tv_name).equals("cached"));
    }

    @Test
    public void settingsChangeWhichNetworksTheSideMenuShows() {
        // Instagram is turned off before the screen starts, so the settings open with only Twitter
        // checked.
        PreferencesManager.setSocialNetworkEnabled(SocialNetwork.INSTAGRAM, false, RuntimeEnvironment.getApplication());
        mMain = startMain();
        ((ListView) mMain.findViewById(R.id.lv_options)).performItemClick(null, 4, 4);
        // The tap on option 4 started the settings screen for a result.
        IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        CheckBox twitter = settings.findViewById(R.id.cb_twitter);
        assertTrue(twitter.isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_instagram)).isChecked());

        // Unchecking Twitter stores the choice, and finishing sets an OK result.
        twitter.performClick();
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertFalse(PreferencesManager.isSocialNetworkEnabled(SocialNetwork.TWITTER, settings));
        shadowOf(mMain).receiveResult(started.intent, Activity.RESULT_OK, null);

        LinearLayout rows = mMain.findViewById(R.id.ll_header_side_menu_container);
        // With both networks off, the header keeps a single row, and tapping it opens the settings
        // instead of a log-in page.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(mMain).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
