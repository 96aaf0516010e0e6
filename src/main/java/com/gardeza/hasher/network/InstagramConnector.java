/*
 * Turns Instagram tag-search JSON into SocialNetworkEntry objects, likes or unlikes a media item,
 * and reads the signed-in user's profile, all over HTTP through NetworkUtils. Each call builds its
 * URL from a format constant, makes the request and parses the reply with org.json. On any
 * exception a call does not throw: it logs a warning and sends a non-fatal exception hit to the
 * application's analytics tracker, then returns what it has so far (a list, false or null). The
 * static getAuthUrl builds the browser authorization URL, which holds no user token.
 */
package com.gardeza.hasher.network;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gardeza.hasher.Application;
import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.JSONTags;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.SocialNetworkEntry;
import com.gardeza.hasher.entities.UserInformation;
import com.gardeza.hasher.util.Log;
import com.gardeza.hasher.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connector logic specific to Instagram. 
 *
 */
public class InstagramConnector implements IConnector {
	
	/**
	 * First placeholder is the media id, second the access token; doLike sends POST to this URL to
	 * like and DELETE to unlike.
	 */
	private static final String LIKE_URL = "https://api.instagram.com/v1/media/%1$s/likes?access_token=%2$s";
	private static final String PROFILE_URL = "https://api.instagram.com/v1/users/self/?access_token=%1$s";
    /**
     * Both feed URLs ask for 15 recent items per page; the authenticated form carries the user
     * token, the other carries the app client id read from resources.
     */
    private static final String FEED_URL = "https://api.instagram.com/v1/tags/%1$s/media/recent?access_token=%2$s&count=15";
    private static final String UNAUTH_FEED_URL = "https://api.instagram.com/v1/tags/%1$s/media/recent?client_id=%2$s&count=15";
	
	@Override
	public List<SocialNetworkEntry> getFeed(String hashtag, String authToken, Context context, String newerThan, String olderThan) {
		// Every '#' is removed, so "#sunset" becomes "sunset", because the tag goes into the URL
		// path rather than a query parameter.
		String tag = hashtag.replace("#", "");
		List<SocialNetworkEntry> feed = new ArrayList<SocialNetworkEntry>();
		String url;
		// A null or empty token falls back to the client-id URL, which the interface allows as an
		// unauthenticated call.
		if (TextUtils.isEmpty(authToken)) {
			String clientId = context.getString(R.string.conf_instagram_client);
			url = String.format(UNAUTH_FEED_URL, tag, clientId);
		} else {
			url = String.format(FEED_URL, tag, authToken);
		}
		// Paging cursors are added as extra query parameters: newerThan becomes min_tag_id and
		// olderThan becomes max_tag_id, and both may be sent together.
		if (!TextUtils.isEmpty(newerThan)) {
		    url += "&min_tag_id=" + newerThan;
		}
		if (!TextUtils.isEmpty(olderThan)) {
            Log.d(this, "upto=" + olderThan);
            url += "&max_tag_id=" + olderThan;
		}
		try {
			String content = NetworkUtils.makeRequest(url);
	        Log.d(this, "content=" + content);
	        JSONObject json = new JSONObject(content);
	        JSONArray array = json.getJSONArray(JSONTags.DATA_TAG);
	        // getJSONObject throws if "pagination" is absent, so a reply without it is treated as
	        // a failure and handled by the catch.
	        JSONObject pagination = json.getJSONObject("pagination");
	        // -1 marks a missing cursor; min_tag_id is the cursor for newer items and
	        // next_max_tag_id the cursor for the next older page, and both are copied onto every
	        // entry so the caller can page from any entry.
	        long minTagId = -1;
	        if (pagination.has("min_tag_id")) {
	        	minTagId = pagination.getLong("min_tag_id");
	        }
	        long maxTagId = -1;
	        if (pagination.has("next_max_tag_id")) {
	        	maxTagId = pagination.getLong("next_max_tag_id");
	        }
	        for (int i = 0; i < array.length(); i++) {
	            JSONObject entry = array.getJSONObject(i);
	            String id = entry.getString(JSONTags.ID_TAG);
	            JSONObject images = entry.getJSONObject(JSONTags.IMAGES_TAG);
	            JSONObject standardImage = images.getJSONObject(JSONTags.STANDARD_TAG);
	            String standard = standardImage.getString(JSONTags.URL_TAG);
	            // A missing user_has_liked key counts as not liked instead of throwing.
	            boolean userHasLiked = entry.has(JSONTags.USER_LIKED_TAG) && entry.getBoolean(JSONTags.USER_LIKED_TAG);
	            String link = entry.getString(JSONTags.LINK_TAG);
	            String caption = "";
	            // isNull is true for both a missing key and a JSON null, so an item without a
	            // caption gets empty content.
	            if (!entry.isNull(JSONTags.CAPTION_TAG)) {
	            	caption = entry.getJSONObject(JSONTags.CAPTION_TAG).getString(JSONTags.TEXT_TAG);
	            }
	            int likesCount = 0;
	            if (!entry.isNull(JSONTags.LIKES_TAG)) {
	            	likesCount = entry.getJSONObject(JSONTags.LIKES_TAG).getInt(JSONTags.COUNT_TAG);
	            }
	            String userName = "";
	            String userScreenName = "";
	            String userPhoto = "";
	            // getJSONObject throws when "user" is missing, which ends parsing for this and all
	            // later items.
	            JSONObject user = entry.getJSONObject(JSONTags.USER_TAG);
	            if (user != null) {
	            	userName = user.getString(JSONTags.FULL_NAME_TAG);
	            	userScreenName = user.getString(JSONTags.USER_NAME_TAG);
	            	userPhoto = user.getString(JSONTags.PROFILE_PICTURE_TAG);
	            }
	            SocialNetworkEntry feedEntry = new SocialNetworkEntry(SocialNetwork.INSTAGRAM);
	            feedEntry.setId(id);
	            feedEntry.setLink(link);
	            feedEntry.setImageUrl(standard);
	            feedEntry.setHeight(standardImage.getInt("height"));
	            feedEntry.setWidth(standardImage.getInt("width"));
	            feedEntry.setContent(caption);
	            // created_time arrives in seconds and is scaled to milliseconds, e.g. 1400000000
	            // becomes 1400000000000.
	            feedEntry.setTimestamp(entry.getLong(JSONTags.CREATE_TIME_TAG) * 1000);
	            feedEntry.setLikesCount(likesCount);
	            feedEntry.setUserLiked(userHasLiked);
	            // -1 stands for an unknown share count, because this reply carries none.
	            feedEntry.setShareCount(-1);
	            feedEntry.setUserName(userName);
	            feedEntry.setUserScreenName(userScreenName);
	            feedEntry.setUserPhoto(userPhoto);
	            feedEntry.setMinTagId(minTagId);
	            feedEntry.setMaxTagId(maxTagId);
	            feed.add(feedEntry);
	        }
		} catch (Exception ex) {
        	// The feed list is returned after the catch, so items parsed before a failing item are
        	// kept and only the rest of the page is lost.
        	String errorText = "INSTAGRAM_CONNECTOR problem getting feed  " + ex.getMessage();
        	Log.w(this, errorText);
            Tracker tracker = ((Application) context.getApplicationContext()).getDefaultTracker();
            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(errorText).setFatal(false).build());
        }
		return feed;
	}

	@Override
	public boolean doLike(SocialNetworkEntry entry, String authToken, Context context) {
		String url = String.format(LIKE_URL, entry.getId(), authToken);
		boolean success = false;
        try {
            // The HTTP method follows the entry's current state: an entry already liked gets
            // DELETE (unlike), otherwise POST; the entry itself is not changed here.
            String content = NetworkUtils.makeRequest(url, entry.getUserLiked() ? "DELETE" : "POST");
            Log.d(this, "content=" + content);
            JSONObject obj = new JSONObject(content);
            JSONObject meta = obj.getJSONObject(JSONTags.META_TAG);
            // Success only when meta.code reads as "200"; any other code, a missing meta object or
            // a network error leaves success false.
            String errorCode = meta.getString(JSONTags.CODE_TAG);
            if (TextUtils.equals(errorCode, "200")) {
            	success = true;
            }
        } catch (Exception ex) {
        	String errorText = "INSTAGRAM_CONNECTOR problem doing like " + ex.getMessage();
        	Log.w(this, errorText);
            Tracker tracker = ((Application) context.getApplicationContext()).getDefaultTracker();
            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(errorText).setFatal(false).build());
        }
        return success;
	}

	@Override
	public boolean doShare(SocialNetworkEntry entry, String authToken, Context context) {
		// Always reports false, so callers get the failure result for every Instagram share.
		return false;
	}

	@Override
	public UserInformation getUserInformation(String authToken, Context context) {
		// users/self resolves to whichever account owns the token.
		String url = String.format(PROFILE_URL, authToken);
        UserInformation userInformation = null;
        try {
            String content = NetworkUtils.makeRequest(url, "GET");
            Log.d(this, "content=" + content);
            JSONObject obj = new JSONObject(content);
            JSONObject user = obj.getJSONObject(JSONTags.DATA_TAG);
            // Only the username and profile picture are kept; on any failure the method returns
            // null.
            userInformation = new UserInformation(user.getString(JSONTags.USER_NAME_TAG), user.getString(JSONTags.PROFILE_PICTURE_TAG));
        } catch (Exception ex) {
        	String errorText = "INSTAGRAM_CONNECTOR problem getting user information " + ex.getMessage();
        	Log.w(this, errorText);
            Tracker tracker = ((Application) context.getApplicationContext()).getDefaultTracker();
            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(errorText).setFatal(false).build());
        }
        return userInformation;
	}

	/**
	 * Gets the auth URL necessary to authenticate user against Instagram
	 * @param context Context.
	 * @return Auth URL to be loaded in web view.
	 */
	public static String getAuthUrl(Context context) {
		// response_type=token asks for the token to be returned directly on the redirect, and the
		// requested scopes are likes and basic; client id and redirect URI come from string
		// resources.
		return "https://instagram.com/oauth/authorize/?client_id=" + context.getString(R.string.conf_instagram_client) +"&redirect_uri=" + context.getString(R.string.conf_instagram_redirect) + "&response_type=token&scope=likes+basic";
	}

}
