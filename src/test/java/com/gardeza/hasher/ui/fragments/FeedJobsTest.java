/*
 * Tests a filter's feed screen and what a user does on its cards. openFeed stores a filter and
 * opens its feed, then waits until the grid has entries or the empty text is shown. The helpers
 * then read the adapter's entries, their ids joined into one string, and the visible card of a
 * network. addPost adds a post before a refresh or retry, so paging and retrying have new data to
 * find. The tests cover merging and ordering, disabled networks and empty texts, starting offline,
 * paging at both ends, likes, retweets, opening links, and taking an entry's picture for the
 * filter.
 */
package com.gardeza.hasher.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.android.grid.StaggeredGridView;
import com.gardeza.hasher.AppTestBase;
import com.gardeza.hasher.R;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.Hashtag;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.SocialNetworkEntry;
import com.gardeza.hasher.managers.AccountsManager;
import com.gardeza.hasher.managers.PreferencesManager;
import com.gardeza.hasher.ui.FeedListActivity;
import com.gardeza.hasher.ui.SettingsActivity;
import com.gardeza.hasher.ui.auth.OAuthActivity;
import com.gardeza.hasher.ui.components.PullToRefreshStaggeredGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A filter's feed and what a user does on its cards (J6-J11). */
public class FeedJobsTest extends AppTestBase {

    /**
     * The text color a like count must show once the user has liked the post.
     */
    private static final int ACTIVE = 0xFFE0245E;

    /**
     * The feed screen opened by the latest openFeed call, which the helpers read.
     */
    private FeedListActivity mFeed;

    private void openFeed(String tag) {
        // getFilters() is expected to return the new filter first. Its fifth argument takes a
        // fresh System.nanoTime() value on each call.
        DBAccess.getInstance(RuntimeEnvironment.getApplication())
                .addFilter(new Hashtag(-1, null, tag, null, System.nanoTime(), 1, -1, false));
        Hashtag filter = DBAccess.getInstance(RuntimeEnvironment.getApplication()).getFilters().get(0);
        mFeed = Robolectric.buildActivity(FeedListActivity.class,
                FeedListActivity.createIntent(filter, RuntimeEnvironment.getApplication())).setup().get();
        // Either outcome ends the wait: entries have loaded, or the empty text is shown for a feed
        // with no posts or no enabled network.
        waitFor(() -> grid().getAdapter().getCount() > 0
                || mFeed.findViewById(R.id.tv_empty_text).getVisibility() == View.VISIBLE);
    }

    private StaggeredGridView grid() {
        return ((PullToRefreshStaggeredGridView) mFeed.findViewById(R.id.sg_view)).getRefreshableView();
    }

    private FeedListFragment fragment() {
        return (FeedListFragment) mFeed.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Collects every adapter item, not just the visible children, so ids and indices refer to
     * adapter positions.
     */
    private List<SocialNetworkEntry> entries() {
        List<SocialNetworkEntry> entries = new ArrayList<SocialNetworkEntry>();
        ListAdapter adapter = grid().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add((SocialNetworkEntry) adapter.getItem(i));
        }
        return entries;
    }

    private String ids() {
        StringBuilder ids = new StringBuilder();
        for (SocialNetworkEntry entry : entries()) {
            ids.append(entry.getId()).append(' ');
        }
        // The ids are joined by single spaces, for example "1002 2002 2001 1001", with the
        // trailing space trimmed.
        return ids.toString().trim();
    }

    /** The card shown for the first entry of this network. */
    private View card(SocialNetwork network) {
        waitFor(() -> true);
        for (int i = 0; i < grid().getChildCount(); i++) {
            // The adapter position is the first visible position plus the child index. When no
            // visible card belongs to the network, the loop ends and an AssertionError is thrown.
            SocialNetworkEntry entry = (SocialNetworkEntry) grid().getAdapter().getItem(grid().getFirstVisiblePosition() + i);
            if (entry.getSocialNetwork() == network) {
                return grid().getChildAt(i);
            }
        }
        throw new AssertionError("no card of " + network);
    }

    private String emptyText() {
        return ((TextView) mFeed.findViewById(R.id.tv_empty_text)).getText().toString();
    }

    @Test
    public void feedMergesBothNetworksNewestFirstWithoutRetweets() {
        openFeed("#sunset");

        // The feed is sorted newest first across both networks: Instagram's 1002, then Twitter's
        // 2002 and 2001, then 1001.
        assertEquals("1002 2002 2001 1001", ids());
        assertEquals(1765090000000L, entries().get(0).getTimestamp());
        assertEquals("Last light #sunset #beach", entries().get(0).getContent());
        assertEquals("eve", entries().get(2).getUserScreenName());
        assertNotNull(card(SocialNetwork.TWITTER).findViewById(R.id.iv_picture));
        // Instagram cards hide the share button.
        assertEquals(View.GONE, card(SocialNetwork.INSTAGRAM).findViewById(R.id.bt_share).getVisibility());
        // Item 2 is built through getView directly, so it is checked even if it is off screen; a
        // text-only entry has no picture view at all.
        View withoutPhoto = grid().getAdapter().getView(2, null, grid());
        assertNull(withoutPhoto.findViewById(R.id.iv_picture));
        assertEquals("What a #sunset from the pier", ((TextView) withoutPhoto.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void disabledNetworksAreNotAskedAndEmptyTextsLeadOn() throws Exception {
        PreferencesManager.setSocialNetworkEnabled(SocialNetwork.TWITTER, false, RuntimeEnvironment.getApplication());
        PreferencesManager.setSocialNetworkEnabled(SocialNetwork.INSTAGRAM, false, RuntimeEnvironment.getApplication());
        openFeed("#sunset");
        // With both networks off, the empty text says so, and tapping it opens the settings for a
        // result.
        assertEquals("No network is enabled. Tap to open the settings.", emptyText());
        mFeed.findViewById(R.id.tv_empty_text).performClick();
        IntentForResult settings = shadowOf(mFeed).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

        PreferencesManager.setSocialNetworkEnabled(SocialNetwork.INSTAGRAM, true, RuntimeEnvironment.getApplication());
        // After only Instagram is enabled and OK comes back, the feed reloads with just the
        // Instagram ids.
        shadowOf(mFeed).receiveResult(settings.intent, Activity.RESULT_OK, null);
        waitFor(() -> grid().getAdapter().getCount() > 0);
        assertEquals("1002 1001", ids());

        openFeed("#quiet");
        // A tag with no posts gets a retry text; after addPost, a tap reloads the feed and finds
        // the one new post.
        assertEquals("No posts found for #quiet. Tap to try again.", emptyText());
        addPost("{\"network\":\"instagram\",\"id\":\"1900\",\"user\":\"11\",\"tags\":[\"quiet\"],\"time\":1765300000,"
                + "\"picture\":\"beach.png\",\"width\":64,\"height\":40,\"likes\":0}");
        mFeed.findViewById(R.id.tv_empty_text).performClick();
        waitFor(() -> grid().getAdapter().getCount() == 1);
    }

    @Test
    public void offlineFeedShowsTheNetworkDialog() {
        goOffline();
        openFeed("#sunset");

        // Offline, the start shows a dialog, and the empty text names the cause.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No network connection", emptyText());
        PullToRefreshStaggeredGridView frame = mFeed.findViewById(R.id.sg_view);
        frame.setRefreshing(false);
        // The pull-down handler is called directly while offline; the wait then requires the frame
        // to be no longer refreshing.
        fragment().onPullDownToRefresh(frame);
        waitFor(() -> !frame.isRefreshing());
    }

    @Test
    public void pullingLoadsNewerAtTheTopAndOlderAtTheBottom() throws Exception {
        openFeed("#paging");
        // The first load holds 15 + 2 = 17 entries, starting with Twitter's 2302, then Instagram's
        // 1216 and 1215.
        assertEquals(15 + 2, entries().size());
        assertTrue(ids().startsWith("2302 1216 1215"));

        addPost("{\"network\":\"twitter\",\"id\":\"2300\",\"user\":\"22\",\"text\":\"Oldest #paging\",\"tags\":[\"paging\"],"
                + "\"time\":1765100000,\"likes\":0}");
        // A pull-up appends two older entries: Instagram's 1201 at index 17 and the added tweet
        // 2300 at index 18, for 19 in all.
        fragment().onPullUpToRefresh(null);
        waitFor(() -> entries().size() == 17 + 2);
        assertEquals("1201", entries().get(17).getId());
        assertEquals("2300", entries().get(18).getId());

        addPost("{\"network\":\"instagram\",\"id\":\"1217\",\"user\":\"11\",\"tags\":[\"paging\"],\"time\":1765300000,"
                + "\"picture\":\"beach.png\",\"width\":64,\"height\":40,\"likes\":0}");
        addPost("{\"network\":\"twitter\",\"id\":\"2303\",\"user\":\"22\",\"text\":\"Newest #paging\",\"tags\":[\"paging\"],"
                + "\"time\":1765300060,\"likes\":0}");
        // A pull-down puts the two newer posts at the top, newest first: 2303 (time 1765300060)
        // before 1217 (time 1765300000), for 21 entries in all.
        fragment().onPullDownToRefresh(null);
        waitFor(() -> entries().size() == 21);
        assertEquals("2303", entries().get(0).getId());
        assertEquals("1217", entries().get(1).getId());
    }

    @Test
    public void likeAsksForLogInThenTogglesOnTheServer() {
        openFeed("#liketest");
        // Without an Instagram account, a like asks the user to log in, and the positive button
        // starts the log-in screen for a result.
        card(SocialNetwork.INSTAGRAM).findViewById(R.id.bt_like).performClick();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log in to Instagram to like posts.", prompt.getContentView().getText().toString());
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        IntentForResult logIn = shadowOf(mFeed).getNextStartedActivityForResult();
        assertEquals(OAuthActivity.class.getName(), logIn.intent.getComponent().getClassName());

        // With an account, the like reaches the server: the count becomes 2 and the text takes the
        // ACTIVE color.
        AccountsManager.getInstance(RuntimeEnvironment.getApplication()).addAccount("11.ana-token", SocialNetwork.INSTAGRAM);
        card(SocialNetwork.INSTAGRAM).findViewById(R.id.bt_like).performClick();
        waitFor(() -> "2".equals(((TextView) card(SocialNetwork.INSTAGRAM).findViewById(R.id.tv_like)).getText().toString()));
        assertEquals(ACTIVE, ((TextView) card(SocialNetwork.INSTAGRAM).findViewById(R.id.tv_like)).getCurrentTextColor());

        // Reopening reloads the entries, and the like is still there; a second tap removes it and
        // the count drops back to 1.
        openFeed("#liketest");
        SocialNetworkEntry liked = entries().get(1);
        assertTrue(liked.getUserLiked());
        assertEquals(2, liked.getLikesCount());
        card(SocialNetwork.INSTAGRAM).findViewById(R.id.bt_like).performClick();
        waitFor(() -> !liked.getUserLiked());
        assertEquals(1, liked.getLikesCount());
    }

    @Test
    public void likeThatFailsShowsTheErrorToast() {
        openFeed("#liketest");
        // With this Twitter account the like fails: a toast reports it and the entry stays
        // unliked.
        AccountsManager.getInstance(RuntimeEnvironment.getApplication()).addAccount("revoked;secret;21", SocialNetwork.TWITTER);
        card(SocialNetwork.TWITTER).findViewById(R.id.bt_like).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Couldn't like this post", ShadowToast.getTextOfLatestToast());
        assertFalse(entries().get(0).getUserLiked());
    }

    @Test
    public void retweetReachesTheServerAndTheCardShowsIt() {
        AccountsManager.getInstance(RuntimeEnvironment.getApplication())
                .addAccount("21-bob-token;bob-secret;21", SocialNetwork.TWITTER);
        openFeed("#liketest");
        card(SocialNetwork.TWITTER).findViewById(R.id.bt_share).performClick();

        // After the retweet the share count reads 1 and the button is disabled; reopening the feed
        // still shows the entry as shared.
        waitFor(() -> entries().get(0).getUserShared());
        View share = card(SocialNetwork.TWITTER).findViewById(R.id.bt_share);
        assertEquals("1", ((TextView) share.findViewById(R.id.tv_share)).getText().toString());
        assertFalse(share.isEnabled());
        openFeed("#liketest");
        assertTrue(entries().get(0).getUserShared());
    }

    @Test
    public void tappingACardOpensItsLinkInTheBrowser() {
        openFeed("#liketest");
        card(SocialNetwork.TWITTER).performClick();
        Intent browser = shadowOf(mFeed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://twitter.com/eve/status/2101", browser.getDataString());

        // After the entry's link is cleared in memory, a tap on its card starts nothing.
        entries().get(0).setLink(null);
        card(SocialNetwork.TWITTER).performClick();
        assertNull(shadowOf(mFeed).getNextStartedActivity());
    }

    @Test
    public void entryPictureBecomesTheFilterPicture() {
        openFeed("#sunset");
        // Entry 2 has no picture, so a long press on it opens no dialog and leaves the filter's
        // image unset.
        assertNull(entries().get(2).getImageUrl());
        assertTrue(grid().getChildAt(2 - grid().getFirstVisiblePosition()).performLongClick());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(DBAccess.getInstance(RuntimeEnvironment.getApplication()).getFilters().get(0).getImage());

        card(SocialNetwork.INSTAGRAM).performLongClick();
        // Choosing the first dialog item stores the Instagram entry's picture URL as the filter's
        // image.
        chooseDialogItem(0);

        assertEquals("https://api.instagram.com/images/sunset_purple.png",
                DBAccess.getInstance(RuntimeEnvironment.getApplication()).getFilters().get(0).getImage());
        // Finishing returns an extra telling the caller that the filter's contents changed.
        mFeed.finish();
        assertTrue(shadowOf(mFeed).getResultIntent().getBooleanExtra("extra_update_contents", false));
    }
}
