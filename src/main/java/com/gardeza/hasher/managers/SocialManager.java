/*
 * Merges hashtag feeds from every network that has a connector and is enabled in preferences, and
 * passes likes, shares and user-information lookups to the connector for an entry's network.
 * Connectors exist only for INSTAGRAM and TWITTER, so FACEBOOK is never fetched. getFeed uses the
 * signed-in token from AccountsManager for each network when one exists, and the public feed
 * otherwise. It turns the caller's reference entries into paging ids and sorts the joined results
 * newest first.
 */
package com.gardeza.hasher.managers;

import android.content.Context;

import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.SocialNetworkAccount;
import com.gardeza.hasher.entities.SocialNetworkEntry;
import com.gardeza.hasher.entities.UserInformation;
import com.gardeza.hasher.network.IConnector;
import com.gardeza.hasher.network.InstagramConnector;
import com.gardeza.hasher.network.TwitterConnector;
import com.gardeza.hasher.util.Log;
import com.gardeza.hasher.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialManager {

	/**
	 * REFRESH sends no paging ids; LOAD_RECENT sets minId and LOAD_OLDER sets nextId from the
	 * reference entry.
	 */
	public enum LoadMoreType {
		REFRESH, LOAD_RECENT, LOAD_OLDER
	}
	
	/** Singleton */
	private static SocialManager INSTANCE;

	private Map<SocialNetwork, IConnector> mConnectors =
			new HashMap<SocialNetwork, IConnector>();

	public SocialManager() {
		mConnectors.put(SocialNetwork.INSTAGRAM, new InstagramConnector());
		mConnectors.put(SocialNetwork.TWITTER, new TwitterConnector());
	}

	/**
	 * Iterates in HashMap key order, which is not guaranteed; getFeed sorts afterwards, so the
	 * feed order does not depend on it.
	 */
	public List<SocialNetwork> getEnabledSocialNetworks(Context context) {
		List<SocialNetwork> result = new ArrayList<SocialNetwork>();
		for (SocialNetwork socialNetwork: mConnectors.keySet()) {
			if (PreferencesManager.isSocialNetworkEnabled(socialNetwork, context)) {
				result.add(socialNetwork);
			}
		}
		return result;
	}

	/**
	 * Fetches the feed for the given hashtag. Combines results from all enabled
	 * social networks.
	 * 
	 * @param hashtag
	 * @param context
	 * @param references
	 * @param loadMoreType
	 * @return entries sorted from newest to oldest
	 */
	public List<SocialNetworkEntry> getFeed(String hashtag, Context context, Map<SocialNetwork, SocialNetworkEntry> references, LoadMoreType loadMoreType) {
		List<SocialNetworkEntry> result = new ArrayList<SocialNetworkEntry>();
		List<SocialNetwork> enabledSocialNetworks = getEnabledSocialNetworks(context);
		for (SocialNetwork socialNetwork : enabledSocialNetworks) {
			SocialNetworkAccount account = AccountsManager.getInstance(context).getAccount(socialNetwork);
			// references must be non-null. A network that has no entry in it gets no paging ids,
			// the same as REFRESH.
			SocialNetworkEntry reference = references.get(socialNetwork);
			String nextId = null;
			String minId = null;
			if (reference != null) {
				// Instagram pages by tag ids, with -1 meaning none. If the reference has a
				// maxTagId of 1234, LOAD_OLDER sends nextId "1234". If it is -1, the network is
				// skipped for this load.
				if (socialNetwork == SocialNetwork.INSTAGRAM) {
					if (loadMoreType == LoadMoreType.LOAD_OLDER) {
						// Load older items
						if (reference.getMaxTagId() != -1) {
							nextId = String.valueOf(reference.getMaxTagId());
						} else {
							// No Instagram data available
							continue;
						}
					} else if (loadMoreType == LoadMoreType.LOAD_RECENT) {
						// Load recent items
						if (reference.getMinTagId() != -1) {
							minId = String.valueOf(reference.getMinTagId());
						} else {
							// No Instagram data available
							continue;
						}
					}
				} else {
					// Other networks page by the post id of the reference entry itself, passed
					// through unchanged.
					if (loadMoreType == LoadMoreType.LOAD_OLDER) {
						nextId = reference.getId();
					} else if (loadMoreType == LoadMoreType.LOAD_RECENT) {
						minId = reference.getId();
					}
				}
			}
			IConnector connector = mConnectors.get(socialNetwork);
			List<SocialNetworkEntry> partialResult;
			// With no stored account for the network, the connector is called with a null token.
			if (account == null) {
				// Use public feed
				partialResult = connector.getFeed(hashtag, null, context, minId, nextId);
				Log.d(this, "Using public feed for " + socialNetwork);
			} else {
				partialResult = connector.getFeed(hashtag, account.getToken(), context, minId, nextId);
			}
			// Partial results that Utils.isEmpty flags are skipped, so a network that returns
			// nothing adds nothing.
			if (!Utils.isEmpty(partialResult)) {
				result.addAll(partialResult);
			}
		}
		// Sorts with SocialNetworkEntry.compareTo, which interleaves the networks: a tweet with
		// timestamp 3000 lands before an Instagram post with timestamp 2000.
		Collections.sort(result);
		Log.d(this, "feed size=" + result.size());
		return result;
	}

	/** Do a "like" */
	public boolean doLike(SocialNetworkEntry entry, Context context) {
		SocialNetworkAccount account = AccountsManager.getInstance(context).getAccount(entry.getSocialNetwork());
		IConnector connector = mConnectors.get(entry.getSocialNetwork());
		// Returns false for a network without a connector, e.g. FACEBOOK, or without an account.
		if (connector != null && account != null) {
			return connector.doLike(entry, account.getToken(), context);
		}
		return false;
	}

	/** Do a "share" */
	public boolean doShare(SocialNetworkEntry entry, Context context) {
		SocialNetworkAccount account = AccountsManager.getInstance(context).getAccount(entry.getSocialNetwork());
		IConnector connector = mConnectors.get(entry.getSocialNetwork());
		if (connector != null && account != null) {
			return connector.doShare(entry, account.getToken(), context);
		}
		return false;
	}
	
	/** Get user information */
	public UserInformation getUserInformation(SocialNetwork socialNetwork, Context context) {
		SocialNetworkAccount account = AccountsManager.getInstance(context).getAccount(socialNetwork);
		IConnector connector = mConnectors.get(socialNetwork);
		// Precondition: the user has an account on a network that has a connector, because the
		// token and the connector are both used directly.
		return connector.getUserInformation(account.getToken(), context);
	}

	public static SocialManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SocialManager();
		}
		return INSTANCE;
	}

	public static void clear() {
		INSTANCE = null;
	}
}
