/*
 * Uses twitter4j to search tweets for a hashtag, favorite or unfavorite a tweet, retweet it, and
 * fetch the signed-in user's profile. Every instance method first calls getTwitter, which builds a
 * user-context client from a separator-joined token or, when no token is given, an
 * application-only client from a freshly fetched OAuth2 bearer token; a null client makes the
 * method return an empty list, false or null. getFeed makes two calls: a search that collects
 * non-retweet statuses keyed by id, then a lookup that fills in like and share state, counts,
 * author and link. Failures are logged and sent as non-fatal analytics exceptions, not thrown.
 */
package com.gardeza.hasher.network;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gardeza.hasher.Application;
import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.SocialNetworkEntry;
import com.gardeza.hasher.entities.UserInformation;
import com.gardeza.hasher.util.Log;
import com.gardeza.hasher.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.MediaEntity;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.OAuth2Token;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Connector logic specific to Twitter. 
 *
 */
public class TwitterConnector implements IConnector {

    /**
     * Placeholders are the author's screen name and the status id.
     */
    private static final String LINK_FORMAT = "https://twitter.com/%1$s/status/%2$s";
    /**
     * Upper bound on tweets asked for in one search.
     */
    private static final int MAX_POST_COUNT = 30;
	
	@Override
	public List<SocialNetworkEntry> getFeed(String hashtag, String authToken, Context context, String newerThan, String olderThan) {
		List<SocialNetworkEntry> feed = new ArrayList<SocialNetworkEntry>();
		// A null client means no user token and no bearer token could be fetched, so an empty list
		// is returned.
		Twitter twitter = getTwitter(authToken, context);
		if (twitter != null) {
			Query query = new Query(hashtag);
			query.setCount(MAX_POST_COUNT);
			query.setResultType(Query.ResultType.mixed);
			// -1 means no bound. The cursors are parsed before the try, so a non-numeric value
			// throws NumberFormatException to the caller.
			long sinceId = -1;
			if (!TextUtils.isEmpty(newerThan)) {
			    sinceId = Long.parseLong(newerThan);
				query.setSinceId(sinceId);
			}
			long upToId = -1;
			if (!TextUtils.isEmpty(olderThan)) {
			    upToId = Long.parseLong(olderThan);
				// max_id is inclusive in the Twitter search API, so the tweet at the olderThan
				// cursor comes back again; the id check below drops it.
				query.setMaxId(Long.parseLong(olderThan));
			}
			try {
				// Search tweets.
				Map<Long, SocialNetworkEntry> mapFeed = new HashMap<Long, SocialNetworkEntry>();
				QueryResult result = twitter.search(query);
				List<Status> tweets = result.getTweets();
				for (Status s : tweets) {
					SocialNetworkEntry feedEntry = new SocialNetworkEntry(SocialNetwork.TWITTER);
					// Exclude pictures that double up for retweets. 
					if (!s.isRetweet()) {
					    long id = s.getId();
					    // Though we arrived with ids, double check that they are good. 
					    if (id != sinceId && id != upToId) {
					        feedEntry.setId(String.valueOf(id));
    						feedEntry.setContent(s.getText());
    						feedEntry.setTimestamp(s.getCreatedAt().getTime());
    						// Only the first photo is used: its URL and, when present, its medium
    						// size set the image, and the loop stops there; tweets without a photo
    						// keep no image URL.
    						MediaEntity[] medias = s.getMediaEntities();
    						if (medias != null && medias.length > 0) {
    							for (MediaEntity media : medias) {
    								if (TextUtils.equals(media.getType(), "photo")) {
    									MediaEntity.Size size = media.getSizes().get(MediaEntity.Size.MEDIUM);
    									feedEntry.setImageUrl(media.getMediaURL());
    									if (size != null) {
    										feedEntry.setHeight(size.getHeight());
    										feedEntry.setWidth(size.getWidth());
    									}
    									break;
    								}
    							}
    						}
    						mapFeed.put(id, feedEntry);
					    }
					}
				}
				// Ids of the collected statuses.
				long[] ids = Utils.toPrimitives(mapFeed.keySet().toArray(new Long[0]));
				// Now retrieve status objects to find out what user has done with this entry.
				ResponseList<Status> statuses = twitter.lookup(ids);
				for (Status s : statuses) {
					long id = s.getId();
					// Check that this maps to one of our feed entries.
					if (mapFeed.containsKey(id)) {
						SocialNetworkEntry e = mapFeed.get(id);
						// Like and retweet flags, counts and author data come from the lookup
						// result, not from the search result.
						e.setUserLiked(s.isFavorited());
						e.setUserShared(s.isRetweeted());
						e.setLikesCount(s.getFavoriteCount());
						e.setShareCount(s.getRetweetCount());
						User user = s.getUser();
						if (user != null) {
							e.setUserName(user.getName());
							e.setUserScreenName(user.getScreenName());
							e.setUserPhoto(user.getProfileImageURL());
						}
						// The link is built only after the screen name is set from the lookup
						// user.
						e.setLink(String.format(LINK_FORMAT, e.getUserScreenName(), e.getId()));
					}
				}
				// Reached only if search and lookup both succeed; an exception in either leaves
				// feed as the empty list created at the top.
				feed = new ArrayList<SocialNetworkEntry>(mapFeed.values());
			} catch (Exception ex) {
				String errorText = "TWITTER_CONNECTOR problem getting feed " + ex.getMessage();
				Log.w(this, errorText);
				Tracker tracker = ((Application) context.getApplicationContext()).getDefaultTracker();
				tracker.send(new HitBuilders.ExceptionBuilder().setDescription(errorText).setFatal(false).build());
			}
		}
		return feed;
	}

	@Override
	public boolean doLike(SocialNetworkEntry entry, String authToken, Context context) {
		boolean success = false;
		Twitter twitter = getTwitter(authToken, context);
		try {
			if (twitter != null) {
				// Toggles based on the entry's current state: liked entries are unfavorited,
				// others favorited; the entry is not updated here.
				if (entry.getUserLiked()) {
					twitter.destroyFavorite(Long.parseLong(entry.getId()));
				} else {
					twitter.createFavorite(Long.parseLong(entry.getId()));
				}
				// Set only after the twitter4j call returns; a null client or a TwitterException
				// leaves it false.
				success = true;
			}
		} catch (TwitterException ex) {
			String errorText = "TWITTER_CONNECTOR problem doing like " + ex.getMessage();
			Log.w(this, errorText);
			Tracker tracker = ((Application) context.getApplicationContext()).getDefaultTracker();
			tracker.send(new HitBuilders.ExceptionBuilder().setDescription(errorText).setFatal(false).build());
		}
		return success;
	}

	@Override
	public boolean doShare(SocialNetworkEntry entry, String authToken, Context context) {
		boolean success = false;
		Twitter twitter = getTwitter(authToken, context);
		try {
			if (twitter != null) {
				// An entry already shared makes no call but still reports true; there is no path
				// that undoes a retweet.
				if (!entry.getUserShared()) {
					twitter.retweetStatus(Long.parseLong(entry.getId()));
				}
				success = true;
			}
		} catch (TwitterException ex) {
			String errorText = "TWITTER_CONNECTOR problem doing share " + ex.getMessage();
			Log.w(this, errorText);
			Tracker tracker = ((Application) context.getApplicationContext()).getDefaultTracker();
			tracker.send(new HitBuilders.ExceptionBuilder().setDescription(errorText).setFatal(false).build());
		}
		return success;
	}

	@Override
	public UserInformation getUserInformation(String authToken, Context context) {
		Twitter twitter = getTwitter(authToken, context);
		UserInformation userInformation = null;
		if (twitter != null) {
			try {
				// Reads the account's own screen name, then fetches its full profile to get the
				// bigger profile image URL.
				String screenName = twitter.getScreenName();
				User user = twitter.showUser(screenName);
				userInformation = new UserInformation(user.getScreenName(), user.getBiggerProfileImageURL());
			} catch (TwitterException ex) {
				String errorText = "TWITTER_CONNECTOR problem user information " + ex.getMessage();
				Log.w(this, errorText);
				Tracker tracker = ((Application) context.getApplicationContext()).getDefaultTracker();
				tracker.send(new HitBuilders.ExceptionBuilder().setDescription(errorText).setFatal(false).build());
			}
		}
		return userInformation;
	}

	/**
	 * Gets the request token required to authenticate user against Twitter.
	 * @param context Context.
	 * @return Request token.
	 */
	public static RequestToken getAuthUrl(Context context) {
		// Returns the request token rather than a URL, or null on failure; twitter4j's
		// RequestToken exposes the authorization URL to open.
		RequestToken requestToken = null;
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(context.getString(R.string.conf_twitter_key));
        builder.setOAuthConsumerSecret(context.getString(R.string.conf_twitter_secret));
        // User-context OAuth 1.0a rather than application-only auth, as a request token requires.
        builder.setApplicationOnlyAuthEnabled(false);
	    Configuration configuration = builder.build();
	    TwitterFactory factory = new TwitterFactory(configuration);
	    Twitter twitter = factory.getInstance();
	    try {
	    	requestToken = twitter.getOAuthRequestToken();
	    } catch (TwitterException ex) {
	        String errorText = "TWITTER_CONNECTOR problem getting auth " + ex.getMessage();
	        Log.w("TwitterConnector", errorText);
	        Tracker tracker = ((Application) context.getApplicationContext()).getDefaultTracker();
	        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(errorText).setFatal(false).build());
	    }
	    return requestToken;
	}

	private Twitter getTwitter(String authToken, Context context) {
		Log.d(this, "hasToken=" + !TextUtils.isEmpty(authToken));
		Twitter twitter;
		String[] tokenInfo = null;
		if (!TextUtils.isEmpty(authToken)) {
			// The token is expected as access token, token secret and user, joined by
			// Constants.TOKEN_SEPARATOR; String.split treats the separator as a regular
			// expression.
			tokenInfo = authToken.split(Constants.TOKEN_SEPARATOR);
		}
		if (tokenInfo != null) {
	        ConfigurationBuilder builder = new ConfigurationBuilder();
	        builder.setOAuthConsumerKey(context.getString(R.string.conf_twitter_key));
	        builder.setOAuthConsumerSecret(context.getString(R.string.conf_twitter_secret));
	        builder.setOAuthAccessToken(tokenInfo[0]);
	        builder.setOAuthAccessTokenSecret(tokenInfo[1]);
	        builder.setUser(tokenInfo[2]);
	        // Debug output on, the user's own retweets included in timelines, and entities left
	        // out of responses.
	        builder.setDebugEnabled(true);
	        builder.setIncludeMyRetweetEnabled(true);
	        builder.setIncludeEntitiesEnabled(false);
	        Configuration configuration = builder.build();
	        TwitterFactory factory = new TwitterFactory(configuration);
	        twitter = factory.getInstance();
		} else {
			// With no user token, a new bearer token is fetched on every call; if that fails the
			// method returns null.
			OAuth2Token token = getOAuth2Token(context);
			if (token == null) {
				return null;
			}
	        // Create a new configuration to generate the new twitter. 
	        ConfigurationBuilder cb = new ConfigurationBuilder();
	        cb.setApplicationOnlyAuthEnabled(true);
	        cb.setOAuthConsumerKey(context.getString(R.string.conf_twitter_key));
	        cb.setOAuthConsumerSecret(context.getString(R.string.conf_twitter_secret));
	        cb.setOAuth2TokenType(token.getTokenType());
	        cb.setOAuth2AccessToken(token.getAccessToken());
	        twitter = new TwitterFactory(cb.build()).getInstance();
		}
		return twitter;
	}

	/**
	 * Gets the auth 2 token. 
	 * @param context Context. 
	 * @return OAuth2 token obtained from Twitter.
	 */
	public static OAuth2Token getOAuth2Token(Context context) {
		// Application-only configuration; any exception is caught, so a failed fetch returns null
		// instead of throwing.
		OAuth2Token token = null;
		ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setApplicationOnlyAuthEnabled(true);
        cb.setOAuthConsumerKey(context.getString(R.string.conf_twitter_key));
        cb.setOAuthConsumerSecret(context.getString(R.string.conf_twitter_secret));
        try {
            token = new TwitterFactory(cb.build()).getInstance().getOAuth2Token();
        } catch (Exception ex) {
        	String errorText = "TWITTER_CONNECTOR problem fetching token " + ex.getMessage();
        	Log.w("TwitterConnector", errorText);
        	Tracker tracker = ((Application) context.getApplicationContext()).getDefaultTracker();
        	tracker.send(new HitBuilders.ExceptionBuilder().setDescription(errorText).setFatal(false).build());
        }
		return token;
	}
}
