package com.gardeza.hasher;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.iab.IabHelper;
import com.gardeza.hasher.managers.AccountsManager;
import com.gardeza.hasher.managers.SocialManager;
import com.gardeza.hasher.ui.HashtagListActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a new application, while DBAccess, AccountsManager, SocialManager
 * and the billing stand-in keep static state for the life of the process: start each test clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetSingletons() throws Exception {
        Field db = DBAccess.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        db.set(null, null);
        AccountsManager.clear();
        SocialManager.clear();
        IabHelper.reset();
    }

    /**
     * Runs the main looper, and lets the clock move on, until the condition holds: background
     * tasks post their results there, some after a delay.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app from its launcher activity, with no dialog on record from before. */
    protected static HashtagListActivity startMain() {
        ShadowDialog.reset();
        HashtagListActivity main = Robolectric.buildActivity(HashtagListActivity.class).setup().get();
        waitFor(() -> true);
        return main;
    }

    /** Taps the action bar item with this id, as AppCompat shows it. */
    protected static void clickMenuItem(Activity activity, int id) {
        shadowOf(getMainLooper()).idle();
        View item = findMenuItem(activity.getWindow().getDecorView(), id);
        assertTrue("no action bar item " + id, item != null);
        item.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static View findMenuItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findMenuItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks an item of the list dialog that is showing. */
    protected static void chooseDialogItem(int position) {
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    /** Disconnects the device's network. */
    protected static void goOffline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A post that appears on its network of the stand-in servers from now on. */
    protected static void addPost(String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost/stub/posts").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(connection.getResponseCode() == 200);
    }
}
