/*
 * Exercises DBAccess directly. hasFilter counts only rows not marked popular and matches the tag
 * text exactly. getFilters orders rows by their time field, newest first.
 */
package com.gardeza.hasher.access;

import com.gardeza.hasher.entities.Hashtag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBAccessTest {

    /**
     * A new DBAccess for each test, made directly rather than through getInstance.
     */
    private final DBAccess db = new DBAccess(RuntimeEnvironment.getApplication());

    @Test
    public void hasFilterIgnoresPopularRows() {
        db.addFilter(new Hashtag(-1, "Popular", "#music", null, 1, 1, -1, true));
        assertFalse(db.hasFilter("#music"));

        db.addFilter(new Hashtag(-1, null, "#music", null, 2, 1, -1, false));
        assertTrue(db.hasFilter("#music"));
        // Without the hash sign there is no match, so hasFilter does no normalising of its own.
        assertFalse(db.hasFilter("music"));
    }

    @Test
    public void getFiltersReturnsNewestFirst() {
        db.addFilter(new Hashtag(-1, null, "#middle", null, 2000, 1, -1, false));
        db.addFilter(new Hashtag(-1, null, "#oldest", null, 1000, 1, -1, false));
        db.addFilter(new Hashtag(-1, null, "#newest", null, 3000, 1, -1, true));

        List<Hashtag> filters = db.getFilters();

        assertEquals("#newest", filters.get(0).getTag());
        assertTrue(filters.get(0).isPopular());
        assertEquals("#middle", filters.get(1).getTag());
        assertEquals("#oldest", filters.get(2).getTag());
        // A freshly read list still holds an equal filter, so Hashtag equality and hashing agree
        // across separate reads.
        assertTrue(new HashSet<Hashtag>(db.getFilters()).contains(filters.get(1)));
    }
}
