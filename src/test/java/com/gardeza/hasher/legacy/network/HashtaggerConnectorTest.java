/*
 * Serves a popular-hashtags feed from a JDK HttpServer on a free local port and checks how
 * HashtaggerConnector reads it. The path /populars.json returns the feed as written; any other
 * path returns it with the third filter's order turned from a number into a string. The tests
 * cover a full read, a server that has gone, and a feed whose last entry cannot be parsed.
 */
package com.gardeza.hasher.legacy.network;

import android.util.Pair;

import com.gardeza.hasher.entities.Hashtag;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The popular hashtags feed (J20), served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HashtaggerConnectorTest {

    /**
     * Two categories: the first holds Music with order 2 and Art with order 1, and the second
     * holds Food with order 3. Read flat in document order, this gives Music, Art, Food.
     */
    private static final String FEED = "{\"version\":4,\"categories\":["
            + "{\"filters\":[{\"name\":\"Music\",\"tag\":\"#music\",\"image\":\"m.png\",\"order\":2},"
            + "{\"name\":\"Art\",\"tag\":\"#art\",\"image\":\"a.png\",\"order\":1}]},"
            + "{\"filters\":[{\"name\":\"Food\",\"tag\":\"#food\",\"image\":\"f.png\",\"order\":3}]}]}";

    private HttpServer mServer;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, and url reads that port back, so no fixed
        // port can clash.
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", exchange -> {
            String body = exchange.getRequestURI().getPath().equals("/populars.json") ? FEED
                    : FEED.replace("\"order\":3", "\"order\":\"third\"");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
    }

    @After
    public void stop() {
        mServer.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + mServer.getAddress().getPort() + path;
    }

    @Test
    public void popularFeedGivesVersionAndEveryCategorysHashtags() {
        Pair<Integer, List<Hashtag>> feed = HashtaggerConnector.getInstance().getPopularFeedFromNetwork(url("/populars.json"));

        assertEquals(4, (int) feed.first);
        assertEquals(3, feed.second.size());
        // Index 1 is Art, so entries keep feed order across categories and are not sorted by their
        // order field.
        Hashtag art = feed.second.get(1);
        assertEquals("#art", art.getTag());
        assertEquals("Art", art.getName());
        assertEquals("a.png", art.getImage());
        assertEquals(1, art.getOrder());
        assertEquals(-1, art.getId());
        // An entry read from the feed has id and category -1 and is marked popular.
        assertEquals(-1, art.getCategory());
        assertTrue(art.isPopular());
        assertEquals("#food", feed.second.get(2).getTag());
    }

    @Test
    public void unreachableOrMalformedFeedsGiveWhatCouldBeRead() throws Exception {
        String unreachable = url("/populars.json");
        // The URL is taken before the server stops, so it points at a port that no longer answers.
        // The reader then gives version -1 and a null list.
        mServer.stop(0);
        Pair<Integer, List<Hashtag>> none = HashtaggerConnector.getInstance().getPopularFeedFromNetwork(unreachable);
        assertEquals(-1, (int) none.first);
        assertNull(none.second);

        // serve opens a new server on another free port, so url has to be called again after it.
        serve();
        Pair<Integer, List<Hashtag>> partial = HashtaggerConnector.getInstance().getPopularFeedFromNetwork(url("/broken.json"));
        assertEquals(4, (int) partial.first);
        // The version and the two entries before the bad one are kept; only the malformed Food
        // entry is missing.
        assertEquals(2, partial.second.size());
    }
}
