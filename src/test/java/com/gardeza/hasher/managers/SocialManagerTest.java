/*
 * Checks how SocialManager.getFeed turns each network's paging reference into bounds for the
 * #paging hashtag. ids builds an Instagram reference with a min and a max tag id and a Twitter
 * reference with an entry id. It asks for the feed with one LoadMoreType and keeps the numeric ids
 * of one network's entries, in feed order.
 */
package com.gardeza.hasher.managers;

import com.gardeza.hasher.AppTestBase;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.SocialNetworkEntry;
import com.gardeza.hasher.managers.SocialManager.LoadMoreType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SocialManagerTest extends AppTestBase {

    /**
     * An Instagram bound of -1 gives no results in that direction, as the empty lists below show.
     */
    private static List<Long> ids(SocialNetwork network, long instagramMin, long instagramMax, String twitterId,
            LoadMoreType type) {
        SocialNetworkEntry instagram = new SocialNetworkEntry(SocialNetwork.INSTAGRAM);
        instagram.setMinTagId(instagramMin);
        instagram.setMaxTagId(instagramMax);
        SocialNetworkEntry twitter = new SocialNetworkEntry(SocialNetwork.TWITTER);
        twitter.setId(twitterId);
        Map<SocialNetwork, SocialNetworkEntry> references = new HashMap<SocialNetwork, SocialNetworkEntry>();
        references.put(SocialNetwork.INSTAGRAM, instagram);
        references.put(SocialNetwork.TWITTER, twitter);
        List<Long> ids = new ArrayList<Long>();
        for (SocialNetworkEntry entry : SocialManager.getInstance()
                .getFeed("#paging", RuntimeEnvironment.getApplication(), references, type)) {
            if (entry.getSocialNetwork() == network) {
                ids.add(Long.parseLong(entry.getId()));
            }
        }
        return ids;
    }

    @Test
    public void referencesBoundEachNetworkByLoadType() {
        // Loading recent from min tag 1214 gives only newer ids, 1215 and 1216 among them; Twitter
        // from 2301 likewise gives only later ids, 2302 among them.
        List<Long> recent = ids(SocialNetwork.INSTAGRAM, 1214, 1203, "2301", LoadMoreType.LOAD_RECENT);
        assertTrue(recent.contains(1215L) && recent.contains(1216L));
        assertTrue(recent.stream().allMatch(id -> id > 1214));
        List<Long> recentTweets = ids(SocialNetwork.TWITTER, 1214, 1203, "2301", LoadMoreType.LOAD_RECENT);
        assertTrue(recentTweets.contains(2302L));
        assertTrue(recentTweets.stream().allMatch(id -> id > 2301));

        // Loading older from max tag 1203 gives exactly 1202 then 1201, newest first. Twitter from
        // 2302 gives only lower ids, 2301 among them.
        assertEquals(List.of(1202L, 1201L), ids(SocialNetwork.INSTAGRAM, 1214, 1203, "2302", LoadMoreType.LOAD_OLDER));
        List<Long> olderTweets = ids(SocialNetwork.TWITTER, 1214, 1203, "2302", LoadMoreType.LOAD_OLDER);
        assertTrue(olderTweets.contains(2301L));
        assertTrue(olderTweets.stream().allMatch(id -> id < 2302));

        // With no max tag there is nothing older to fetch, and with no min tag nothing recent, so
        // both Instagram lists are empty.
        assertTrue(ids(SocialNetwork.INSTAGRAM, 1214, -1, "2302", LoadMoreType.LOAD_OLDER).isEmpty());
        assertTrue(ids(SocialNetwork.INSTAGRAM, -1, 1203, "2301", LoadMoreType.LOAD_RECENT).isEmpty());
        // Refresh is not held to either bound: it returns 1216, above the min tag, and 1203, the
        // max tag itself.
        List<Long> refreshed = ids(SocialNetwork.INSTAGRAM, 1214, 1203, "2302", LoadMoreType.REFRESH);
        assertTrue(refreshed.contains(1216L) && refreshed.contains(1203L));
        assertFalse(ids(SocialNetwork.TWITTER, 1214, 1203, "2302", LoadMoreType.REFRESH).isEmpty());
    }

    @Test
    public void likeAndShareWithoutAnAccountFail() {
        SocialNetworkEntry entry = new SocialNetworkEntry(SocialNetwork.TWITTER);
        entry.setId("2101");
        // After the base class reset there is no Twitter account, so like and share both return
        // false.
        assertFalse(SocialManager.getInstance().doLike(entry, RuntimeEnvironment.getApplication()));
        assertFalse(SocialManager.getInstance().doShare(entry, RuntimeEnvironment.getApplication()));
    }
}
