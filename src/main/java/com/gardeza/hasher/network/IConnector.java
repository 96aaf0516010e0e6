package com.gardeza.hasher.network;

import android.content.Context;

import com.gardeza.hasher.entities.SocialNetworkEntry;
import com.gardeza.hasher.entities.UserInformation;

import java.util.List;

/**
 * Each supported social network should provide implementation for this interface.
 */
public interface IConnector {

	/**
	 * Gets the feed for given old interval
	 * @param hashtag Hashtag.
	 * @param authToken Auth token used to call social network. If null or empty treat as unauthenticated call.
	 * @param context Context.
	 * @param newerThan Only items after this are required.
	 * @param olderThan Only items before this are required.
	 * @return Social network entries.
	 */
	List<SocialNetworkEntry> getFeed(String hashtag, String authToken, Context context, String newerThan, String olderThan);
	
	/**
	 * Makes the item as liked/unliked.
	 * @param entry Entry to do like on.
	 * @param authToken Auth token used to call social network.
	 * @param context Context.
	 * @return True if this was done successfully, false otherwise.
	 */
	boolean doLike(SocialNetworkEntry entry, String authToken, Context context);
	
	/**
	 * Do share.
	 * @param entry Entry to do share for.
	 * @param authToken Auth token used to call social network.
	 * @param context Context.
	 * @return True if this was done successfully, false otherwise
	 */
	boolean doShare(SocialNetworkEntry entry, String authToken, Context context);

	/**
	 * Gets the user information.
	 * @param authToken Auth token used to call social network.
	 * @param context Context.
	 * @return User information.
	 */
	UserInformation getUserInformation(String authToken, Context context);

}
