/*
 * Finds an image URL for a hashtag by searching Flickr for the tag text, ranked by interestingness
 * and capped at 20 results, then returning the medium-size URL of one photo picked at random. It
 * returns null when no photos come back or the request throws IOException.
 */
package com.gardeza.hasher.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardeza.hasher.network.flickr.FlickrPhotosListResponse;
import com.gardeza.hasher.util.NetworkUtils;
import com.gardeza.hasher.util.Utils;

import java.io.IOException;

/**
 * Manages the search of pictures from Flickr.
 * 
 */
public class PhotosManager {
	
	/** Flickr API key */
	private static final String API_KEY = "YOUR_FLICKR_API_KEY";
	
	/** Number of results to obtain */
	private static final int RESULT_COUNT = 20;
	
	/** Flickr extras */
	private static final String REQUEST_EXTRAS = "url_m,url_sq";
	
	/** Flickr API URL */
	private static final String PHOTO_LIST_URL =
			"https://api.flickr.com/services/rest/?method=flickr.photos.search"
			+ "&text=%1$s"
			+ "&api_key=" + API_KEY
			+ "&format=json"
			+ "&extras=" + REQUEST_EXTRAS
			+ "&sort=interestingness-desc"
			+ "&per_page=" + RESULT_COUNT;
	
	public static String getPictureForHashtag(String hashtag) {
		String result = null;
		try {
			// Fetch pictures
			String url = String.format(PHOTO_LIST_URL, Utils.stripHashtag(hashtag));
			String jsonContent = NetworkUtils.makeRequest(url);
			
			// Fix result (Flickr returns a JSONP)
			if (jsonContent.startsWith("jsonFlickrApi(")) {
				// 14 is the length of the prefix "jsonFlickrApi(". Cutting it, together with the
				// trailing parenthesis below, leaves the bare JSON object for Gson.
				jsonContent = jsonContent.substring(14);
			}
			// Checked apart from the prefix, so a body that ends in ")" loses that last character
			// even when no prefix was present.
			if (jsonContent.endsWith(")")) {
				jsonContent = jsonContent.substring(0, jsonContent.length() - 1);
			}
			
			// Parse JSON
			Gson gson = new GsonBuilder().create();
			// Gson parse errors are runtime exceptions, not IOException, so malformed JSON reaches
			// the caller instead of producing null.
			FlickrPhotosListResponse flickrResponse = gson.fromJson(jsonContent, FlickrPhotosListResponse.class);
			
			// Pick one photo
			if ((flickrResponse.photos != null) && (!Utils.isEmpty(flickrResponse.photos.photos))) {
				FlickrPhotosListResponse.Photo pickedPhoto = Utils.randomPick(flickrResponse.photos.photos);
				// The url_m extra in the request is what asks Flickr to fill in this field.
				result = pickedPhoto.urlM;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
