/*
 * Stores one filter, starts the main screen, then checks the toolbar title, the filter grid, the
 * side menu's profile header and option list, and the ad banner. It ends by tapping the home
 * button and polling until the drawer is open.
 */
package com.gardeza.hasher.ui;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardeza.hasher.AppTestBase;
import com.gardeza.hasher.R;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.Hashtag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;

public class MainScreenTest extends AppTestBase {

    @Test
    public void launcherShowsTitleFiltersSideMenuAndAd() {
        // The filter is stored before the screen starts, so the grid's first adapter item is
        // expected to be this tag.
        DBAccess.getInstance(RuntimeEnvironment.getApplication())
                .addFilter(new Hashtag(-1, null, "#sunset", null, 1000L, 1, -1, false));

        HashtagListActivity activity = startMain();

        assertEquals("Hasher", activity.getSupportActionBar().getTitle().toString());
        GridView grid = activity.findViewById(R.id.gv_filters);
        assertEquals("#sunset", ((Hashtag) grid.getAdapter().getItem(0)).getTag());
        LinearLayout profiles = activity.findViewById(R.id.ll_header_side_menu_container);
        // With the default settings, two profile rows are expected in the side menu header.
        assertEquals(2, profiles.getChildCount());
        ListAdapter options = ((ListView) activity.findViewById(R.id.lv_options)).getAdapter();
        // Position 0 of the list is the header and the five options follow it, so option positions
        // start at 1: create-filter is at 1 and share is at 5.
        assertEquals(1 + 5, options.getCount());
        assertEquals(R.string.opt_create_filter, options.getItem(1));
        assertEquals(R.string.share_us, options.getItem(5));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // This simulates the toolbar home tap, which is expected to open the drawer at the start
        // edge.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer slides a step on each frame.
        waitFor(() -> {
            // Calling computeScroll inside the poll advances the slide; without it, the open state
            // would not be reached while polling.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
    }
}
