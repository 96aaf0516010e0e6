/*
 * Drives the filter screens end to end under Robolectric. HashtagListActivity starts
 * CreateFilterActivity for a result from its action bar, side menu, empty text and long-press
 * dialog, and FeedListActivity does so from its edit item. The helpers seed filters straight into
 * DBAccess, start the create screen from the recorded intent, and save by typing a tag and tapping
 * confirm. Each test then checks the stored rows as well as what the grid, toasts or title show
 * once the result is delivered.
 */
package com.gardeza.hasher.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.gardeza.hasher.AppTestBase;
import com.gardeza.hasher.R;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.Hashtag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating, picturing, editing and deleting filters (J2-J5). */
public class FilterJobsTest extends AppTestBase {

    /**
     * Uses getInstance, so the tests share the database the activities use; the base class resets
     * that instance before each test.
     */
    private static DBAccess db() {
        return DBAccess.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Hashtag addFilter(String tag, String image) {
        // The current time in the time field makes the new filter the newest row, so get(0)
        // returns the row just stored, with the id the database gave it.
        db().addFilter(new Hashtag(-1, null, tag, image, System.currentTimeMillis(), 1, -1, false));
        return db().getFilters().get(0);
    }

    private static CreateFilterActivity startCreate(IntentForResult started) {
        // Checking the component first makes a wrong target fail here rather than at some later
        // step.
        assertEquals(CreateFilterActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(CreateFilterActivity.class, started.intent).setup().get();
    }

    private static CreateFilterActivity newFilterScreen() {
        return Robolectric.buildActivity(CreateFilterActivity.class,
                CreateFilterActivity.createIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
    }

    private static void save(CreateFilterActivity create, String text) {
        ((EditText) create.findViewById(R.id.et_hashtag)).setText(text);
        // Saving goes through the action bar confirm item, as it would for a user.
        clickMenuItem(create, R.id.action_confirm);
    }

    private static GridView grid(Activity main) {
        return main.findViewById(R.id.gv_filters);
    }

    private static void longPressFirstFilter(Activity main) {
        GridView grid = grid(main);
        // The grid is measured once, and then the long-click listener is called directly for
        // position 0 instead of through a touch. Idling afterwards lets the dialog it opens
        // appear.
        grid.measure(1000, 1000);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void createFromActionBarSavesNormalizedTagAndGridShowsIt() {
        HashtagListActivity main = startMain();
        clickMenuItem(main, R.id.action_create);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The creation request uses request code 2.
        assertEquals(2, started.requestCode);
        CreateFilterActivity create = startCreate(started);

        // Two leading hash signs are stored as one, as the asserts that follow check.
        save(create, "##tag");

        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals("#tag", db().getFilters().get(0).getTag());
        // Robolectric does not route the result back by itself, so it is delivered by hand; the
        // grid shows the new filter only after that.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> grid(main).getAdapter().getCount() == 1);
        assertEquals("#tag", ((Hashtag) grid(main).getAdapter().getItem(0)).getTag());
    }

    @Test
    public void sideMenuOptionAndEmptyGridAlsoOpenCreation() {
        HashtagListActivity main = startMain();
        ((ListView) main.findViewById(R.id.lv_options)).performItemClick(null, 1, 1);
        // Side menu option 1 opens creation.
        startCreate(shadowOf(main).getNextStartedActivityForResult());

        // The empty-state text opens creation too while the grid has no filters.
        main.findViewById(R.id.tv_empty_text).performClick();
        startCreate(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void emptySpacedAndDuplicateTagsAreRefused() {
        addFilter("#tag", null);
        CreateFilterActivity create = newFilterScreen();

        // Each refusal shows a toast and leaves the screen open. The last case shows that "tag" is
        // normalised to "#tag" before the duplicate check, since "#tag" already exists.
        save(create, "");
        assertEquals("Type a hashtag first", ShadowToast.getTextOfLatestToast());
        save(create, "my tag");
        assertEquals("A hashtag can't contain spaces", ShadowToast.getTextOfLatestToast());
        save(create, "tag");
        assertEquals("You already have this filter", ShadowToast.getTextOfLatestToast());

        assertFalse(create.isFinishing());
        // Only the seeded filter is stored.
        assertEquals(1, db().getFilters().size());
    }

    @Test
    public void pictureFromFileIsSavedWithTheFilter() {
        CreateFilterActivity create = newFilterScreen();
        create.findViewById(R.id.bt_file).performClick();
        IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        // The picker's answer is a content URI, and that URI is stored unchanged as the filter's
        // image.
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        save(create, "beach");

        assertEquals("content://media/external/images/media/7", db().getFilters().get(0).getImage());
    }

    @Test
    public void pictureFromFlickrIsShownAndSaved() {
        CreateFilterActivity create = newFilterScreen();
        ((EditText) create.findViewById(R.id.et_hashtag)).setText("#bay");
        create.findViewById(R.id.bt_flickr).performClick();

        // The Flickr search finishes asynchronously, so the test waits for the picture frame to
        // show before saving.
        waitFor(() -> create.findViewById(R.id.fl_image_frame).getVisibility() == View.VISIBLE);
        save(create, "#bay");
        // The stored image is the URL that the search returned for #bay.
        assertEquals("https://api.flickr.com/images/sunset_orange.png", db().getFilters().get(0).getImage());
    }

    @Test
    public void flickrWithoutMatchOrOfflineTellsTheUser() {
        CreateFilterActivity create = newFilterScreen();
        ((EditText) create.findViewById(R.id.et_hashtag)).setText("nothingmatches");
        create.findViewById(R.id.bt_flickr).performClick();
        // A search with no match shows a toast naming the typed text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No picture found for nothingmatches", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.et_hashtag)).setText("lost");
        create.findViewById(R.id.bt_flickr).performClick();
        // For "lost" the loading frame is hidden again and no picture frame is shown.
        waitFor(() -> create.findViewById(R.id.fl_loading_frame).getVisibility() == View.GONE);
        assertEquals(View.GONE, create.findViewById(R.id.fl_image_frame).getVisibility());

        goOffline();
        // Offline, a tap on Flickr shows a dialog at once and the loading frame stays hidden.
        create.findViewById(R.id.bt_flickr).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, create.findViewById(R.id.fl_loading_frame).getVisibility());
    }

    @Test
    public void editFromGridKeepingTheTagStoresTheNewPictureInTheSameRow() {
        Hashtag old = addFilter("#old", "https://api.flickr.com/images/beach.png");
        HashtagListActivity main = startMain();
        waitFor(() -> grid(main).getAdapter().getCount() == 1);
        longPressFirstFilter(main);
        // Dialog item 1 is edit; item 2, used in the delete test, is delete.
        chooseDialogItem(1);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        CreateFilterActivity edit = startCreate(started);
        // The edit screen opens with the filter's current tag already filled in.
        assertEquals("#old", ((EditText) edit.findViewById(R.id.et_hashtag)).getText().toString());

        // The picture is removed and the same tag is saved, which must update the existing row
        // rather than be refused as a duplicate.
        edit.findViewById(R.id.bt_remove).performClick();
        save(edit, "#old");

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The same id now has no image, and no second row was added.
        assertNull(db().getFilter(old.getId()).getImage());
        assertEquals(1, db().getFilters().size());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        // Once the result is delivered, the grid reloads and its first cell no longer has a
        // picture.
        waitFor(() -> ((Hashtag) grid(main).getAdapter().getItem(0)).getImage() == null);
    }

    @Test
    public void editFromFeedScreenRenamesTheFilterAndItsTitle() {
        Hashtag filter = addFilter("#before", null);
        FeedListActivity feed = Robolectric.buildActivity(FeedListActivity.class,
                FeedListActivity.createIntent(filter, RuntimeEnvironment.getApplication())).setup().get();
        clickMenuItem(feed, R.id.action_edit);
        IntentForResult started = shadowOf(feed).getNextStartedActivityForResult();
        CreateFilterActivity edit = startCreate(started);

        save(edit, "renamed");
        // "renamed" gains its hash sign and replaces the tag in the same row.
        assertEquals("#renamed", db().getFilter(filter.getId()).getTag());
        shadowOf(feed).receiveResult(started.intent, Activity.RESULT_OK, null);

        // After the result, the feed screen shows the new tag as its title.
        assertEquals("#renamed", feed.getSupportActionBar().getTitle().toString());
        feed.finish();
        // Finishing after an edit sets extra_update_contents to true in the feed screen's result.
        assertTrue(shadowOf(feed).getResultIntent().getBooleanExtra("extra_update_contents", false));
    }

    @Test
    public void deleteFromGridRemovesRowAndCell() {
        addFilter("#gone", null);
        HashtagListActivity main = startMain();
        waitFor(() -> grid(main).getAdapter().getCount() == 1);

        longPressFirstFilter(main);
        // Delete removes the row at once, and the grid becomes empty after it reloads.
        chooseDialogItem(2);

        assertTrue(db().getFilters().isEmpty());
        waitFor(() -> grid(main).getAdapter().getCount() == 0);
    }
}
