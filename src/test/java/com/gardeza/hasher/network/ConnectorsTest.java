/*
 * Checks the Instagram and Twitter connectors against the test network. An Instagram post missing
 * its caption, likes and liked flag reads as empty text, zero likes and not liked. An error answer
 * to a revoked token gives an empty list and logs one non-fatal Analytics hit per connector.
 */
package com.gardeza.hasher.network;

import com.gardeza.hasher.AppTestBase;
import com.gardeza.hasher.entities.SocialNetworkEntry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConnectorsTest extends AppTestBase {

    @Test
    public void instagramEntryWithoutCaptionLikesOrLikedFlagReadsAsEmpty() {
        List<SocialNetworkEntry> feed = new InstagramConnector()
                .getFeed("#bare", null, RuntimeEnvironment.getApplication(), null, null);

        assertEquals(1, feed.size());
        SocialNetworkEntry entry = feed.get(0);
        assertEquals("", entry.getContent());
        assertEquals(0, entry.getLikesCount());
        assertFalse(entry.getUserLiked());
        // This Instagram entry reads a share count of -1.
        assertEquals(-1, entry.getShareCount());
        assertEquals(1765000100000L, entry.getTimestamp());
    }

    @Test
    public void errorAnswersGiveAnEmptyFeedAndANonFatalReport() {
        assertTrue(new InstagramConnector()
                .getFeed("#sunset", "revoked", RuntimeEnvironment.getApplication(), null, null).isEmpty());
        assertTrue(new TwitterConnector()
                .getFeed("#sunset", "revoked;secret;21", RuntimeEnvironment.getApplication(), null, null).isEmpty());

        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        // Exactly two hits arrive, in call order, one for each connector's failure.
        assertEquals(2, hits.size());
        assertTrue(hits.get(0).msg.contains("fatal=false") && hits.get(0).msg.contains("INSTAGRAM_CONNECTOR"));
        assertTrue(hits.get(1).msg.contains("fatal=false") && hits.get(1).msg.contains("TWITTER_CONNECTOR"));
    }
}
