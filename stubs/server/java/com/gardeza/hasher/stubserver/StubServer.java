/*
 * Stand-in for the Instagram, Twitter and Flickr servers, which can't be reached here: one small
 * HTTPS server on 127.0.0.1:443 that answers, in the shapes the app and twitter4j 4.0.7 read,
 * only the calls the app makes. The JVM reaches it through -Djdk.net.hosts.file=stubs/server/hosts
 * and trusts it through -Djavax.net.ssl.trustStore=stubs/server/truststore.p12.
 *
 * Its users, posts and photos come from a JSON file named when it starts (stubs/server/sample.json
 * for the start command). It does the real work on them: it matches tags and text, sorts newest
 * first, pages by id, keeps likes, favourites and retweets per user and counts them, and issues
 * and checks tokens and verifiers.
 */
package com.gardeza.hasher.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * All mutable state lives in this one instance. handle routes every request under the instance
 * lock, so the lists, maps and sets below need no locking of their own. An instance is first built
 * from the data file and then listen binds it to the port.
 */
public class StubServer {

    private static final String INSTAGRAM = "instagram";
    private static final String TWITTER = "twitter";
    /**
     * Feed page size when an Instagram tag request gives no count parameter.
     */
    private static final int INSTAGRAM_PAGE = 15;

    /**
     * Set only after listen succeeds, so a start that failed (missing keystore, port 443 taken)
     * can be tried again. Once it is set, any later start returns at once and ignores the data
     * file it is given.
     */
    private static StubServer sRunning;

    /** The keystore and the picture files. */
    private static final File FOLDER = new File(System.getProperty("stub.folder", "stubs/server"));

    /**
     * The apps object from the data file: instagramClientId, flickrApiKey, twitterKey,
     * twitterSecret and twitterCallback, which incoming requests are compared against.
     */
    private final JsonObject mApps;
    /**
     * Users of every network, in file order; each needs network, id, username, name, picture and
     * token, and Twitter users also a secret. All lookups scan this list from the start.
     */
    private final List<JsonObject> mUsers = new ArrayList<JsonObject>();
    /**
     * Posts of both networks in insertion order; sorting is done per query by newestFirst. Add
     * posts only through addPost, which creates the like and retweet sets that the other methods
     * read without a null check.
     */
    private final List<JsonObject> mPosts = new ArrayList<JsonObject>();
    /**
     * Flickr photos, searched in file order.
     */
    private final List<JsonObject> mPhotos = new ArrayList<JsonObject>();

    /** Likes (Instagram) and favourites (Twitter) per post id, as user ids. */
    private final Map<String, Set<String>> mLikes = new HashMap<String, Set<String>>();
    /**
     * Retweets per post id, as user ids; each user can retweet a given post once.
     */
    private final Map<String, Set<String>> mRetweets = new HashMap<String, Set<String>>();
    /**
     * Bearer tokens issued by twitterBearerToken; none is ever removed, so every issued token
     * stays valid for the life of the process.
     */
    private final Set<String> mBearerTokens = new HashSet<String>();
    /** Twitter request tokens, and the verifier given for each once the user agreed. */
    private final Map<String, String> mRequestTokens = new HashMap<String, String>();
    /**
     * Keyed by request token. An entry exists only between /oauth/authorize and a successful
     * /oauth/access_token, which removes it.
     */
    private final Map<String, String> mVerifiers = new HashMap<String, String>();

    /**
     * Set by listen; null until the server is listening.
     */
    private HttpsServer mServer;

    /**
     * Reads the whole file as one JSON object. The keys apps, users, posts and photos must all be
     * present; a missing array makes its loop throw a NullPointerException.
     */
    StubServer(File dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        mApps = data.getAsJsonObject("apps");
        for (JsonElement user : data.getAsJsonArray("users")) mUsers.add(user.getAsJsonObject());
        // Posts go through addPost so that each one gets its empty like and retweet sets.
        for (JsonElement post : data.getAsJsonArray("posts")) addPost(post.getAsJsonObject());
        for (JsonElement photo : data.getAsJsonArray("photos")) mPhotos.add(photo.getAsJsonObject());
    }

    /** Starts the server on 127.0.0.1:443 with the data of the given file, once per process. */
    public static synchronized void start(String dataFile) throws Exception {
        // A second call in the same process does nothing, even with another data file.
        if (sRunning != null) {
            return;
        }
        StubServer server = new StubServer(new File(dataFile));
        // The server's key and certificate come from server.p12 in FOLDER.
        server.listen(new File(FOLDER, "server.p12"));
        sRunning = server;
    }

    private void listen(File keystore) throws Exception {
        // Loads the PKCS12 keystore with the password "changeit" for both the store and the key,
        // and builds a TLS context from it. Null trust managers and a null random source select
        // the defaults.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        // Binds only the loopback address. A backlog of 0 lets the system choose the queue length.
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Daemon threads, so open connections never keep the JVM alive after the tests end; the
        // cached pool lets requests be accepted in parallel even though routing is serialised.
        mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        // A single context for every path; route dispatches on the Host header and the path.
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Builds the Request outside the lock, which reads the whole body, and then routes it while
     * holding the instance lock.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            // Serialises access to every map and list, so, for example, two like calls for one
            // post cannot interleave.
            synchronized (this) {
                route(request);
            }
        } catch (RuntimeException e) {
            // Any RuntimeException becomes a 500 whose body is the exception text. Examples are a
            // missing JSON field, an unparsable number or a missing required parameter. An
            // IOException is not caught and goes to the HTTP server.
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(Request r) throws IOException {
        String host = r.host;
        String path = r.path;
        // Test hook, only on host localhost: the body must be one post object in the data-file
        // shape. It is stored as given and echoed back.
        if (host.equals("localhost") && path.equals("/stub/posts") && r.method.equals("POST")) {
            // For tests: a post that appears on its network from now on.
            JsonObject post = JsonParser.parseString(r.body).getAsJsonObject();
            // Ids are expected to be unique. A repeated id starts fresh like and retweet sets for
            // that id, while postById keeps finding the earlier post.
            addPost(post);
            r.json(200, post.toString());
        } else if (path.startsWith("/images/")) {
            // Checked before the host branches, so pictures are served on any host. This includes
            // api.flickr.com, which has no other route.
            image(r, path.substring("/images/".length()));
        } else if (host.equals("instagram.com") && path.startsWith("/oauth/authorize")) {
            instagramAuthorize(r);
        } else if (host.equals("api.instagram.com")) {
            instagram(r);
        } else if (host.equals("api.flickr.com") && path.equals("/services/rest/")) {
            flickrSearch(r);
        } else if (host.equals("api.twitter.com")) {
            twitter(r);
        } else {
            // Any other host or path gets a 404.
            r.json(404, "{\"error\":\"not found\"}");
        }
    }

    /* ------------------------------------------------ pictures */

    private void image(Request r, String name) throws IOException {
        File file = new File(FOLDER, "images/" + name);
        // When the exact file is missing, a Twitter-style size suffix is mapped to the stored
        // file; for example "me_bigger.png" falls back to "me_normal.png".
        if (!file.isFile()) {
            // Twitter names a profile picture's sizes by a suffix of the one file.
            file = new File(FOLDER, "images/" + name.replace("_bigger.", "_normal."));
        }
        // A name that contains '/' gives 404 even when the file exists, so only files directly in
        // the images folder are served.
        if (name.contains("/") || !file.isFile()) {
            r.json(404, "{}");
        } else {
            // Always labelled image/png, whatever the file holds.
            send(r.exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * Picture URLs point back at this server, and route sends them to image by their path. Twitter
     * pictures use the host api.twitter.com; any other network uses api.instagram.com.
     */
    private String pictureUrl(String network, String file) {
        return "https://" + (network.equals(TWITTER) ? "api.twitter.com" : "api.instagram.com") + "/images/" + file;
    }

    /* ------------------------------------------------ Instagram */

    private void instagramAuthorize(Request r) throws IOException {
        // A missing client_id gives null, which fails the comparison and returns the 400.
        if (!mApps.get("instagramClientId").getAsString().equals(r.param("client_id"))) {
            r.json(400, "{\"error_type\":\"OAuthException\",\"error_message\":\"Invalid client_id\"}");
            return;
        }
        // The user who signs in on the page agrees to the request.
        JsonObject user = firstUser(INSTAGRAM);
        r.redirect(r.param("redirect_uri") + "#access_token=" + user.get("token").getAsString());
    }

    private void instagram(Request r) throws IOException {
        // Two ways in: a user's access_token, or, only when no token is sent, the app's client_id.
        // A token that matches no Instagram user is refused even if the client_id is right.
        String token = r.param("access_token");
        JsonObject user = token == null ? null : userByToken(INSTAGRAM, token);
        // With client-id access, user stays null, so only the tag feed is reachable; likes and
        // users/self fall through to the final 400.
        boolean client = token == null && mApps.get("instagramClientId").getAsString().equals(r.param("client_id"));
        if (user == null && !client) {
            r.json(400, "{\"meta\":{\"code\":400,\"error_type\":\"OAuthAccessTokenException\","
                    + "\"error_message\":\"The access_token provided is invalid.\"}}");
            return;
        }
        // For "/v1/tags/sun/media/recent" the split gives "", "v1", "tags", "sun", "media",
        // "recent", so parts[3] is the tag. The same index holds the media id in
        // "/v1/media/{id}/likes".
        String[] parts = r.path.split("/");
        if (r.path.startsWith("/v1/tags/") && r.path.endsWith("/media/recent")) {
            instagramFeed(r, parts[3], user);
        } else if (r.path.startsWith("/v1/media/") && r.path.endsWith("/likes") && user != null) {
            // An unknown id, or the id of a Twitter post, gives 400.
            if (postOf(INSTAGRAM, parts[3]) == null) {
                r.json(400, "{\"meta\":{\"code\":400,\"error_type\":\"APINotFoundError\"}}");
                return;
            }
            // The set exists for every stored post because addPost created it.
            Set<String> likes = mLikes.get(parts[3]);
            String id = user.get("id").getAsString();
            // POST adds the like and DELETE removes it; repeating either changes nothing. Any
            // other method changes nothing, and every method answers 200 with data null.
            if (r.method.equals("POST")) {
                likes.add(id);
            } else if (r.method.equals("DELETE")) {
                likes.remove(id);
            }
            r.json(200, "{\"meta\":{\"code\":200},\"data\":null}");
        } else if (r.path.equals("/v1/users/self/") && user != null) {
            // The path must be exactly "/v1/users/self/", with the trailing slash.
            r.json(200, "{\"meta\":{\"code\":200},\"data\":" + instagramUser(user) + "}");
        } else {
            // Likes or users/self without a user token end here too.
            r.json(400, "{\"meta\":{\"code\":400,\"error_type\":\"APINotFoundError\"}}");
        }
    }

    private void instagramFeed(Request r, String tag, JsonObject viewer) throws IOException {
        // Both bounds are exclusive. With neither given, every post with the tag is a candidate.
        long newerThan = r.longParam("min_tag_id", Long.MIN_VALUE);
        long olderThan = r.longParam("max_tag_id", Long.MAX_VALUE);
        int count = (int) r.longParam("count", INSTAGRAM_PAGE);
        List<JsonObject> matching = new ArrayList<JsonObject>();
        for (JsonObject post : newestFirst(INSTAGRAM, tag)) {
            long id = post.get("id").getAsLong();
            if (id > newerThan && id < olderThan) {
                matching.add(post);
            }
        }
        // Takes the first count candidates, newest first. A count of 0 gives an empty page; a
        // negative count makes subList throw, which handle turns into a 500.
        List<JsonObject> page = matching.subList(0, Math.min(count, matching.size()));
        JsonArray data = new JsonArray();
        for (JsonObject post : page) {
            data.add(instagramMedia(post, viewer));
        }
        JsonObject pagination = new JsonObject();
        // Example: posts 50 down to 31 match and count is 15. The page is 50..36, min_tag_id is 50
        // and next_max_tag_id is 36. A call with max_tag_id=36 then returns 35..31; since nothing
        // lies beyond, it carries no next_max_tag_id. An empty page gives an empty pagination
        // object.
        if (!page.isEmpty()) {
            pagination.addProperty("min_tag_id", page.get(0).get("id").getAsString());
            if (matching.size() > page.size()) {
                pagination.addProperty("next_max_tag_id", page.get(page.size() - 1).get("id").getAsString());
            }
        }
        r.json(200, "{\"meta\":{\"code\":200},\"pagination\":" + pagination + ",\"data\":" + data + "}");
    }

    private JsonObject instagramMedia(JsonObject post, JsonObject viewer) {
        String id = post.get("id").getAsString();
        JsonObject author = userById(INSTAGRAM, post.get("user").getAsString());
        JsonObject media = new JsonObject();
        media.addProperty("id", id);
        media.addProperty("link", "https://instagram.com/p/" + id + "/");
        // Seconds from the data, sent as a string.
        media.addProperty("created_time", String.valueOf(post.get("time").getAsLong()));
        // Only a user's own call says whether that user liked it.
        if (viewer != null) {
            // The field is present only when a user token was given.
            media.addProperty("user_has_liked", mLikes.get(id).contains(viewer.get("id").getAsString()));
        }
        // The data's likes is a base count; the shown count adds the likes given through this
        // server. For example, a base of 10 plus two users gives 12. A post without likes gets
        // likes null, even if users liked it here.
        if (post.has("likes")) {
            JsonObject likes = new JsonObject();
            likes.addProperty("count", post.get("likes").getAsInt() + mLikes.get(id).size());
            media.add("likes", likes);
        } else {
            media.add("likes", null);
        }
        if (post.has("text")) {
            JsonObject caption = new JsonObject();
            caption.addProperty("text", post.get("text").getAsString());
            media.add("caption", caption);
        } else {
            media.add("caption", null);
        }
        JsonObject standard = new JsonObject();
        // The picture file is served back through image on host api.instagram.com.
        standard.addProperty("url", pictureUrl(INSTAGRAM, post.get("picture").getAsString()));
        standard.addProperty("width", post.get("width").getAsInt());
        standard.addProperty("height", post.get("height").getAsInt());
        JsonObject images = new JsonObject();
        images.add("standard_resolution", standard);
        media.add("images", images);
        // The author must exist as an Instagram user with the post's user id; otherwise
        // instagramUser throws and the request gets a 500.
        media.add("user", instagramUser(author));
        return media;
    }

    /**
     * Maps the data fields to Instagram's names: name becomes full_name and picture becomes a full
     * profile_picture URL.
     */
    private JsonObject instagramUser(JsonObject user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.get("id").getAsString());
        json.addProperty("username", user.get("username").getAsString());
        json.addProperty("full_name", user.get("name").getAsString());
        json.addProperty("profile_picture", pictureUrl(INSTAGRAM, user.get("picture").getAsString()));
        return json;
    }

    /* ------------------------------------------------ Flickr */

    private void flickrSearch(Request r) throws IOException {
        // Failures still answer with HTTP 200, carrying stat "fail" and a code in the body. The
        // API key is checked before the method name.
        String body;
        // A missing api_key gives null, which fails the comparison.
        if (!mApps.get("flickrApiKey").getAsString().equals(r.param("api_key"))) {
            body = "{\"stat\":\"fail\",\"code\":100,\"message\":\"Invalid API Key (Key has invalid format)\"}";
        } else if (!"flickr.photos.search".equals(r.param("method"))) {
            body = "{\"stat\":\"fail\",\"code\":112,\"message\":\"Method not found\"}";
        } else {
            // text is required; without it toLowerCase throws and handle answers 500.
            String text = r.param("text").toLowerCase(Locale.US);
            int perPage = (int) r.longParam("per_page", 100);
            JsonArray found = new JsonArray();
            for (JsonObject photo : mPhotos) {
                // A photo matches when one of its tags equals the text, ignoring case, or when its
                // title contains the text. Photos are taken in file order up to per_page, so a
                // per_page of 0 or less finds none.
                if (found.size() < perPage && (tags(photo).contains(text)
                        || photo.get("title").getAsString().toLowerCase(Locale.US).contains(text))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", photo.get("id").getAsString());
                    item.addProperty("title", photo.get("title").getAsString());
                    // Both sizes point at the same file, and the square size is always stated as
                    // 75 by 75 whatever the file's real size.
                    String url = "https://api.flickr.com/images/" + photo.get("file").getAsString();
                    item.addProperty("url_m", url);
                    item.addProperty("width_m", String.valueOf(photo.get("width").getAsInt()));
                    item.addProperty("height_m", String.valueOf(photo.get("height").getAsInt()));
                    item.addProperty("url_sq", url);
                    item.addProperty("width_sq", "75");
                    item.addProperty("height_sq", "75");
                    found.add(item);
                }
            }
            // Always one page; total is a string and counts only the photos returned, not every
            // match.
            body = "{\"photos\":{\"page\":1,\"pages\":1,\"perpage\":" + perPage + ",\"total\":\"" + found.size()
                    + "\",\"photo\":" + found + "},\"stat\":\"ok\"}";
        }
        // With format=json the body is wrapped in the callback "jsonFlickrApi(...)" whatever other
        // parameters ask; any other format, or none, returns bare JSON.
        String answer = "json".equals(r.param("format")) ? "jsonFlickrApi(" + body + ")" : body;
        send(r.exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    /* ------------------------------------------------ Twitter */

    private void twitter(Request r) throws IOException {
        String path = r.path;
        // The grant_type check reads the form body, which Request parsed into params.
        if (path.equals("/oauth2/token") && r.method.equals("POST")) {
            twitterBearerToken(r);
        } else if (path.equals("/oauth/request_token") && r.method.equals("POST")) {
            // Only oauth_consumer_key in the OAuth header is compared; no signature is computed or
            // checked.
            if (!twitterConsumerValid(r)) {
                r.json(401, twitterError(32, "Could not authenticate you."));
                return;
            }
            // A random request token and secret. Both stay stored until the token is exchanged.
            String token = "rt-" + UUID.randomUUID();
            mRequestTokens.put(token, "rs-" + UUID.randomUUID());
            r.form("oauth_token=" + token + "&oauth_token_secret=" + mRequestTokens.get(token)
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize")) {
            // What the log-in page does once the user agrees: back to the app with a verifier.
            String token = r.param("oauth_token");
            // Only a token issued by /oauth/request_token is accepted.
            if (token == null || !mRequestTokens.containsKey(token)) {
                r.json(401, twitterError(89, "Invalid or expired token."));
                return;
            }
            // A new verifier replaces any earlier one for the same token, so only the latest one
            // works.
            String verifier = "v-" + UUID.randomUUID();
            mVerifiers.put(token, verifier);
            r.redirect(mApps.get("twitterCallback").getAsString() + "?oauth_token=" + token
                    + "&oauth_verifier=" + verifier);
        } else if (path.equals("/oauth/access_token") && r.method.equals("POST")) {
            // The verifier is read from the OAuth header when present, else from the parameters.
            // The token must be in the header.
            String token = r.oauth.get("oauth_token");
            String verifier = r.oauth.containsKey("oauth_verifier") ? r.oauth.get("oauth_verifier")
                    : r.param("oauth_verifier");
            if (token == null || verifier == null || !verifier.equals(mVerifiers.get(token))) {
                r.json(401, twitterError(89, "Invalid request token or verifier."));
                return;
            }
            // Removing both ends the request token, so each one can be exchanged only once.
            mVerifiers.remove(token);
            mRequestTokens.remove(token);
            // The access token is always the first Twitter user's stored token and secret,
            // whichever user agreed.
            JsonObject user = firstUser(TWITTER);
            r.form("oauth_token=" + user.get("token").getAsString() + "&oauth_token_secret="
                    + user.get("secret").getAsString() + "&user_id=" + user.get("id").getAsString()
                    + "&screen_name=" + user.get("username").getAsString());
        } else if (path.startsWith("/1.1/")) {
            // API calls are handled by their path after "/1.1/", such as "search/tweets.json".
            twitterApi(r, path.substring("/1.1/".length()));
        } else {
            r.json(404, twitterError(34, "Sorry, that page does not exist."));
        }
    }

    private void twitterBearerToken(Request r) throws IOException {
        String authorization = r.header("Authorization");
        // Expected header: "Basic " followed by base64 of URL-encoded key, ':', and URL-encoded
        // secret, which is the application-only auth scheme. The comparison is exact, so any other
        // spacing or encoding fails.
        String expected = "Basic " + Base64.getEncoder().encodeToString((encode(mApps.get("twitterKey").getAsString())
                + ":" + encode(mApps.get("twitterSecret").getAsString())).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(authorization) || !"client_credentials".equals(r.param("grant_type"))) {
            r.json(403, twitterError(99, "Unable to verify your credentials"));
            return;
        }
        // Every successful call issues another token; older ones stay valid.
        String token = "AAAA" + UUID.randomUUID().toString().replace("-", "");
        mBearerTokens.add(token);
        r.json(200, "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}");
    }

    /**
     * A missing consumer key gives null and fails the comparison.
     */
    private boolean twitterConsumerValid(Request r) {
        return mApps.get("twitterKey").getAsString().equals(r.oauth.get("oauth_consumer_key"));
    }

    private void twitterApi(Request r, String call) throws IOException {
        // Application-only calls carry a bearer token; a user's calls carry the user's access token.
        JsonObject viewer = null;
        String authorization = r.header("Authorization");
        // App-only access needs "Bearer " followed by a token this server issued; any other
        // Authorization value is tried as user OAuth.
        boolean application = authorization != null && authorization.startsWith("Bearer ")
                && mBearerTokens.contains(authorization.substring("Bearer ".length()));
        if (!application) {
            // User access needs the app's consumer key and an access token that belongs to a
            // Twitter user in the OAuth header. Otherwise the answer is 401 with code 89.
            viewer = r.oauth.get("oauth_token") == null || !twitterConsumerValid(r) ? null
                    : userByToken(TWITTER, r.oauth.get("oauth_token"));
            if (viewer == null) {
                r.json(401, twitterError(89, "Invalid or expired token."));
                return;
            }
        }
        // Search and lookup work with either kind of access. With app-only access the viewer is
        // null, so favorited and retweeted are always false.
        if (call.equals("search/tweets.json")) {
            twitterSearch(r, viewer);
        } else if (call.equals("statuses/lookup.json")) {
            JsonArray statuses = new JsonArray();
            // id is a comma-separated list kept in request order. Unknown ids and Instagram ids
            // are skipped without error; a missing id param throws and gives 500.
            for (String id : r.param("id").split(",")) {
                JsonObject post = postOf(TWITTER, id);
                if (post != null) {
                    statuses.add(tweet(post, viewer));
                }
            }
            r.json(200, statuses.toString());
        } else if (viewer == null) {
            // All calls below need a user, so app-only access stops here with 403.
            r.json(403, twitterError(220, "Your credentials do not allow access to this resource."));
        } else if (call.equals("favorites/create.json") || call.equals("favorites/destroy.json")) {
            JsonObject post = postOf(TWITTER, r.param("id"));
            if (post == null) {
                r.json(404, twitterError(144, "No status found with that ID."));
                return;
            }
            // Favourites share mLikes with Instagram likes; sets are keyed by post id, and each id
            // belongs to only one network.
            Set<String> likes = mLikes.get(post.get("id").getAsString());
            String userId = viewer.get("id").getAsString();
            // Set.add and Set.remove report whether anything changed. Creating an existing
            // favourite gives 403 code 139, and destroying one that doesn't exist gives 403 code
            // 144.
            if (call.startsWith("favorites/create") ? !likes.add(userId) : !likes.remove(userId)) {
                r.json(403, call.startsWith("favorites/create")
                        ? twitterError(139, "You have already favorited this status.")
                        : twitterError(144, "No status found with that ID."));
                return;
            }
            // The answer already includes the new count and favorited flag.
            r.json(200, tweet(post, viewer).toString());
        } else if (call.startsWith("statuses/retweet/") && r.method.equals("POST")) {
            // "statuses/retweet/123.json" gives the id "123".
            JsonObject post = postOf(TWITTER, call.substring("statuses/retweet/".length()).replace(".json", ""));
            if (post == null) {
                r.json(404, twitterError(144, "No status found with that ID."));
                return;
            }
            // Each user can retweet a post once; a second call gives 403 code 327 and leaves the
            // count as it was.
            if (!mRetweets.get(post.get("id").getAsString()).add(viewer.get("id").getAsString())) {
                r.json(403, twitterError(327, "You have already retweeted this Tweet."));
                return;
            }
            // The answer is shaped as the new retweet: the original's fields, with the original
            // under retweeted_status and the viewer as user. Its id is the original's, because no
            // new post is stored.
            JsonObject retweet = tweet(post, viewer);
            retweet.add("retweeted_status", tweet(post, viewer));
            retweet.add("user", twitterUser(viewer));
            r.json(200, retweet.toString());
        } else if (call.equals("account/verify_credentials.json")) {
            // Returns the user who owns the access token.
            r.json(200, twitterUser(viewer).toString());
        } else if (call.equals("users/show.json")) {
            JsonObject shown = null;
            // screen_name is compared ignoring case. The loop does not stop, so the last matching
            // user wins; a missing screen_name matches no one and gives 404.
            for (JsonObject user : mUsers) {
                if (TWITTER.equals(user.get("network").getAsString())
                        && user.get("username").getAsString().equalsIgnoreCase(r.param("screen_name"))) {
                    shown = user;
                }
            }
            if (shown == null) {
                r.json(404, twitterError(50, "User not found."));
            } else {
                r.json(200, twitterUser(shown).toString());
            }
        } else {
            r.json(404, twitterError(34, "Sorry, that page does not exist."));
        }
    }

    private void twitterSearch(Request r, JsonObject viewer) throws IOException {
        String query = r.param("q");
        // q is required. One leading '#' is stripped, so "#Sun" and "sun" search the same tag once
        // newestFirst lowercases it.
        String tag = query.startsWith("#") ? query.substring(1) : query;
        long sinceId = r.longParam("since_id", Long.MIN_VALUE);
        long maxId = r.longParam("max_id", Long.MAX_VALUE);
        // Twitter's default of 15 results when no count is given.
        int count = (int) r.longParam("count", 15);
        JsonArray statuses = new JsonArray();
        // Example: ids 9, 7, 5 and 3 match, with since_id=3, max_id=7 and count 15; the result is
        // 7 then 5.
        for (JsonObject post : newestFirst(TWITTER, tag)) {
            long id = post.get("id").getAsLong();
            // since_id leaves out that id; max_id keeps it.
            if (id > sinceId && id <= maxId && statuses.size() < count) {
                statuses.add(tweet(post, viewer));
            }
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("completed_in", 0.01);
        metadata.addProperty("count", count);
        // Bounds that were not given are reported as 0.
        metadata.addProperty("max_id", maxId == Long.MAX_VALUE ? 0 : maxId);
        metadata.addProperty("since_id", sinceId == Long.MIN_VALUE ? 0 : sinceId);
        // The query is sent URL-encoded, so "#sun" is reported as "%23sun".
        metadata.addProperty("query", encode(query));
        metadata.addProperty("refresh_url", "?since_id=0&q=" + encode(query));
        r.json(200, "{\"statuses\":" + statuses + ",\"search_metadata\":" + metadata + "}");
    }

    private JsonObject tweet(JsonObject post, JsonObject viewer) {
        String id = post.get("id").getAsString();
        String viewerId = viewer == null ? null : viewer.get("id").getAsString();
        // Twitter's created_at layout, in UTC with English day and month names.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject tweet = new JsonObject();
        tweet.addProperty("id", post.get("id").getAsLong());
        tweet.addProperty("id_str", id);
        tweet.addProperty("text", post.has("text") ? post.get("text").getAsString() : "");
        // The data holds seconds; Date takes milliseconds, hence the factor of 1000.
        tweet.addProperty("created_at", format.format(new Date(post.get("time").getAsLong() * 1000)));
        // As with Instagram likes, the data's likes and retweets are base counts that this
        // server's favourites and retweets are added to.
        tweet.addProperty("favorite_count", (post.has("likes") ? post.get("likes").getAsInt() : 0) + mLikes.get(id).size());
        tweet.addProperty("retweet_count", retweetBase(post) + mRetweets.get(id).size());
        tweet.addProperty("favorited", viewerId != null && mLikes.get(id).contains(viewerId));
        tweet.addProperty("retweeted", viewerId != null && mRetweets.get(id).contains(viewerId));
        // The author must exist as a Twitter user with the post's user id; otherwise twitterUser
        // throws and the request gets a 500.
        tweet.add("user", twitterUser(userById(TWITTER, post.get("user").getAsString())));
        JsonObject entities = new JsonObject();
        // hashtags, urls and user_mentions are always empty arrays; the text is not scanned for
        // them.
        entities.add("hashtags", new JsonArray());
        entities.add("urls", new JsonArray());
        entities.add("user_mentions", new JsonArray());
        // A media entity appears only for posts with a picture. Every URL field holds the same
        // picture URL on api.twitter.com.
        if (post.has("picture")) {
            JsonObject medium = new JsonObject();
            medium.addProperty("w", post.get("width").getAsInt());
            medium.addProperty("h", post.get("height").getAsInt());
            medium.addProperty("resize", "fit");
            JsonObject sizes = new JsonObject();
            sizes.add("medium", medium);
            JsonObject media = new JsonObject();
            String url = pictureUrl(TWITTER, post.get("picture").getAsString());
            media.addProperty("id", post.get("id").getAsLong());
            media.addProperty("id_str", id);
            media.addProperty("type", "photo");
            media.addProperty("media_url", url);
            media.addProperty("media_url_https", url);
            media.addProperty("url", url);
            media.addProperty("display_url", url);
            media.addProperty("expanded_url", url);
            // Indices are [0, 0], so the media spans no characters of the text.
            JsonArray indices = new JsonArray();
            indices.add(0);
            indices.add(0);
            media.add("indices", indices);
            media.add("sizes", sizes);
            JsonArray list = new JsonArray();
            list.add(media);
            entities.add("media", list);
        }
        tweet.add("entities", entities);
        // A post with retweetOf nests its original, built with the same viewer. The original must
        // exist, and each link of a retweetOf chain adds one more level of nesting.
        if (post.has("retweetOf")) {
            tweet.add("retweeted_status", tweet(postById(post.get("retweetOf").getAsString()), viewer));
        }
        return tweet;
    }

    /**
     * Base retweet count from the data; 0 when it is absent.
     */
    private int retweetBase(JsonObject post) {
        return post.has("retweets") ? post.get("retweets").getAsInt() : 0;
    }

    private JsonObject twitterUser(JsonObject user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.get("id").getAsLong());
        json.addProperty("id_str", user.get("id").getAsString());
        json.addProperty("name", user.get("name").getAsString());
        json.addProperty("screen_name", user.get("username").getAsString());
        String picture = pictureUrl(TWITTER, user.get("picture").getAsString());
        json.addProperty("profile_image_url", picture);
        json.addProperty("profile_image_url_https", picture);
        return json;
    }

    /**
     * The message is inserted without escaping, so it must contain no quotes or backslashes; every
     * message passed in this class meets that.
     */
    private static String twitterError(int code, String message) {
        return "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}";
    }

    /* ------------------------------------------------ data */

    /** A post, with no likes or retweets yet. */
    private void addPost(JsonObject post) {
        // Ids are compared as strings here and parsed as longs by the feeds, so every post id must
        // be numeric.
        mPosts.add(post);
        mLikes.put(post.get("id").getAsString(), new HashSet<String>());
        mRetweets.put(post.get("id").getAsString(), new HashSet<String>());
    }

    /**
     * A post matches when it is on the network and either one of its tags equals the tag or its
     * text contains '#' plus the tag, all ignoring case. Because this is a substring test, "sun"
     * also matches text with "#sunset".
     */
    private List<JsonObject> newestFirst(String network, String tag) {
        String wanted = tag.toLowerCase(Locale.US);
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject post : mPosts) {
            if (network.equals(post.get("network").getAsString()) && (tags(post).contains(wanted)
                    || (post.has("text") && post.get("text").getAsString().toLowerCase(Locale.US)
                            .contains("#" + wanted)))) {
                result.add(post);
            }
        }
        // Sorted by numeric id, descending; the feeds page on this order.
        Collections.sort(result, (a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        return result;
    }

    /**
     * Lowercased tags of a post or photo; empty when there are none.
     */
    private static Set<String> tags(JsonObject item) {
        Set<String> tags = new HashSet<String>();
        if (item.has("tags")) {
            for (JsonElement tag : item.getAsJsonArray("tags")) {
                tags.add(tag.getAsString().toLowerCase(Locale.US));
            }
        }
        return tags;
    }

    /**
     * Searches posts of both networks; the first with the id wins. Callers that need one network
     * use postOf.
     */
    private JsonObject postById(String id) {
        for (JsonObject post : mPosts) {
            if (post.get("id").getAsString().equals(id)) {
                return post;
            }
        }
        return null;
    }

    /** The post with this id if it is on this network, else null. */
    private JsonObject postOf(String network, String id) {
        JsonObject post = postById(id);
        return post != null && network.equals(post.get("network").getAsString()) ? post : null;
    }

    /**
     * Returns null when no user matches; callers that render an author then fail with a
     * NullPointerException.
     */
    private JsonObject userById(String network, String id) {
        for (JsonObject user : mUsers) {
            if (network.equals(user.get("network").getAsString()) && user.get("id").getAsString().equals(id)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Compares only the token; the Twitter secret is never checked here.
     */
    private JsonObject userByToken(String network, String token) {
        for (JsonObject user : mUsers) {
            if (network.equals(user.get("network").getAsString()) && user.get("token").getAsString().equals(token)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The first user of the network in file order. It is the account that each sign-in flow always
     * grants.
     */
    private JsonObject firstUser(String network) {
        for (JsonObject user : mUsers) {
            if (network.equals(user.get("network").getAsString())) {
                return user;
            }
        }
        // Thrown under the lock in handle, so the request gets a 500 with this message.
        throw new IllegalStateException("no " + network + " user in the data");
    }

    /* ------------------------------------------------ HTTP */

    private static String encode(String value) {
        // Form encoding, in which a space becomes '+'. UTF-8 is always supported, so the catch is
        // not reached.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        // Turns '+' into a space. A malformed '%' escape throws an IllegalArgumentException, which
        // handle answers with a 500.
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange that no body follows, which an empty response such as
        // a redirect needs. Writing the empty array afterwards sends nothing.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One request: its host, path, query and form parameters, and OAuth header parameters. */
    private static class Request {
        /**
         * The exchange is kept so that the reply helpers below can answer it.
         */
        final HttpExchange exchange;
        final String method;
        final String host;
        final String path;
        /**
         * Query parameters go in first, then form-body parameters. On a repeated key the later
         * value wins, while the key keeps its first position.
         */
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, String> oauth = new HashMap<String, String>();
        final String body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            // The Host header without its port and lowercased, so "API.Twitter.com:443" becomes
            // "api.twitter.com". A missing header gives "", which reaches only the /images/ route
            // or the 404.
            host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "").toLowerCase(Locale.US);
            path = exchange.getRequestURI().getPath();
            // The raw query is used so that decode handles each key and value exactly once, and an
            // encoded '&' or '=' cannot split a pair.
            parse(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The whole body is read before routing, and kept as text for the localhost post hook.
            exchange.getRequestBody().transferTo(content);
            body = content.toString("UTF-8");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // Only form-encoded bodies become parameters; a JSON body stays in body alone.
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
            String authorization = header("Authorization");
            if (authorization != null && authorization.startsWith("OAuth ")) {
                // Splits a header such as OAuth oauth_consumer_key="k", oauth_token="t" on commas,
                // drops the quotes and percent-decodes each value. A pair without '=' is skipped.
                for (String pair : authorization.substring("OAuth ".length()).split(",")) {
                    String[] keyValue = pair.trim().split("=", 2);
                    if (keyValue.length == 2) {
                        oauth.put(keyValue[0], decode(keyValue[1].replace("\"", "")));
                    }
                }
            }
        }

        /**
         * "a=1&b" gives a as "1" and b as "". Keys and values are decoded, and an empty or absent
         * query adds nothing.
         */
        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(decode(keyValue[0]), keyValue.length == 2 ? decode(keyValue[1]) : "");
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        /**
         * A missing or empty value gives the fallback. A value that isn't a whole number throws
         * NumberFormatException, which handle answers with a 500.
         */
        long longParam(String name, long fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
        }

        void json(int status, String body) throws IOException {
            send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Always status 200; the OAuth token responses use this.
         */
        void form(String body) throws IOException {
            send(exchange, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * A 302 with no body; the client follows the Location header.
         */
        void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, "text/plain", new byte[0]);
        }
    }
}
