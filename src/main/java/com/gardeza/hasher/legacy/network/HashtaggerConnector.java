/*
 * Downloads the popular-hashtags feed from a given URL and flattens the filters of every category
 * into one list of Hashtag objects, paired with the feed version. getPopularFeedFromNetwork makes
 * the request and hands the text to parsePopulars. getInstance creates a shared instance lazily on
 * its first call.
 */
package com.gardeza.hasher.legacy.network;

import android.util.Pair;

import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.constants.JSONTags;
import com.gardeza.hasher.entities.Hashtag;
import com.gardeza.hasher.util.Log;
import com.gardeza.hasher.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class through which network communications are made.
 * 
 */
public class HashtaggerConnector {

	/** Singleton */
	private static HashtaggerConnector INSTANCE;
	
	public Pair<Integer, List<Hashtag>> getPopularFeedFromNetwork(String baseUrl) {
		Pair<Integer, List<Hashtag>> result;
		try {
			String response = NetworkUtils.makeRequest(baseUrl);
			result = parsePopulars(response);
		} catch (Exception e) {
			Log.w(this, "Problem fetching populars from the server", e);
			// A version of -1 with a null list marks a failed request or unexpected error, so
			// callers must check the list for null before using it.
			result = new Pair<Integer, List<Hashtag>>(-1, null);
		}
		return result;
	}
	
	/**
	 * Parses a populars feed.
	 * 
	 * @param feedContent
	 * @return feed version and the hashtags of all categories
	 */
	private Pair<Integer, List<Hashtag>> parsePopulars(String feedContent) {
		List<Hashtag> result = new ArrayList<Hashtag>();
		int version = -1;
		try {
			JSONObject feed = new JSONObject(feedContent);
			JSONArray categories = feed.getJSONArray(JSONTags.CATEGORIES_TAG);
			// Categories are read before the version. A feed without the categories array
			// therefore throws before the version is read, and the result is -1 with an empty
			// list.
			version = feed.getInt(JSONTags.VERSION_TAG);
			for (int k = 0; k < categories.length(); k++) {
				JSONArray filters = categories.getJSONObject(k).getJSONArray(JSONTags.FILTERS_TAG);
				for (int l = 0; l < filters.length(); l++) {
					JSONObject filter = filters.getJSONObject(l);
					String name = filter.getString(JSONTags.NAME_TAG);
					String tag = filter.getString(JSONTags.TAG_TAG);
					String image = filter.getString(JSONTags.IMAGE_TAG);
					int order = filter.getInt(JSONTags.ORDER_TAG);
					

					// Each parsed hashtag gets INVALID_ID for both id and category, the current
					// time as timestamp, and isPopular set to true. Which feed category it came
					// from is not kept.
					Hashtag filterObj = new Hashtag(Constants.INVALID_ID, name, tag, image, System.currentTimeMillis(), order, Constants.INVALID_ID, true);
					result.add(filterObj);
				}
			}
			
		} catch (JSONException e) {
			Log.w(this, "Problem parsing populars feed");
			e.printStackTrace();
		}
		// Also reached after a JSONException. For example, a malformed third filter leaves the
		// first two hashtags in the list, together with the version that was already read.
		return new Pair<Integer, List<Hashtag>>(version, result);
	}
	
	public static HashtaggerConnector getInstance() {
   		if (INSTANCE == null) {
   			INSTANCE = new HashtaggerConnector();
   		}
   		return INSTANCE;
	}
}
