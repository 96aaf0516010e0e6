package com.gardeza.hasher.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.entities.SocialNetwork;

/**
 * Every setting is kept in the private "hashtagger_prefs" file. Per-network keys append the enum
 * name, e.g. "pref_social_network_TWITTER".
 */
public class PreferencesManager {

	/**
	 * Whether a social network refresh is enabled.
	 * 
	 * @param socialNetwork
	 * @param context
	 * @return
	 */
	public static boolean isSocialNetworkEnabled(SocialNetwork socialNetwork, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// A network counts as enabled when its preference was never set.
		return prefs.getBoolean(Constants.PREF_SOCIAL_NETWORK_ENABLED + socialNetwork, true);
	}

	/**
	 * Enables or disables a social network refresh.
	 * 
	 * @param socialNetwork
	 * @param enabled
	 * @param context
	 */
	public static void setSocialNetworkEnabled(SocialNetwork socialNetwork, boolean enabled, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Constants.PREF_SOCIAL_NETWORK_ENABLED + socialNetwork, enabled);
		// commit() writes synchronously and its boolean result is ignored here, as in the other
		// setters.
		editor.commit();
	}
	
	/**
	 * Sets the status of IAP.
	 * 
	 * @param enabled
	 * @param context
	 */
	public static void setPremium(boolean enabled, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("hashtagger_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_premium", enabled);
		editor.commit();
	}
	
	/**
	 * Gets the status of IAP.
	 * 
	 * @return
	 */
	public static boolean isPremium(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("hashtagger_prefs", Context.MODE_PRIVATE);
		// False until setPremium is called.
		return prefs.getBoolean("pref_premium", false);
	}
	
	/**
	 * Gets the timestamp of the last update of user information cache.
	 * 
	 * @param socialNetwork
	 * @param context
	 * @return
	 */
	public static long getUserInformationCacheTimestamp(SocialNetwork socialNetwork, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// The default of 0 means never updated, so the cache counts as expired whenever the
		// network is available.
		return prefs.getLong(Constants.PREF_SOCIAL_NETWORK_CACHE_TIMESTAMP + socialNetwork, 0);
	}
	
	/**
	 * Sets the timestamp of the last update of user information cache.
	 * @param socialNetwork
	 * @param value
	 * @param context
	 */
	public static void setUserInformationCacheTimestamp(SocialNetwork socialNetwork, long value, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(Constants.PREF_SOCIAL_NETWORK_CACHE_TIMESTAMP + socialNetwork, value);
		editor.commit();
	}
	
	/**
	 * Gets user information cache username.
	 * 
	 * @param socialNetwork
	 * @param context
	 * @return
	 */
	public static String getUserInformationCacheUsername(SocialNetwork socialNetwork, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// The default is an empty string, not null.
		return prefs.getString(Constants.PREF_SOCIAL_NETWORK_CACHE_USERNAME + socialNetwork, "");
	}
	
	/**
	 * Sets the username of user information cache.
	 * @param socialNetwork
	 * @param value
	 * @param context
	 */
	public static void setUserInformationCacheUsername(SocialNetwork socialNetwork, String value, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// AccountsManager passes null here when removing an account. SharedPreferences treats a
		// null value as removing the key, so the getter then returns "".
		editor.putString(Constants.PREF_SOCIAL_NETWORK_CACHE_USERNAME + socialNetwork, value);
		editor.commit();
	}
	
	/**
	 * Gets user information cache picture.
	 * 
	 * @param socialNetwork
	 * @param context
	 * @return
	 */
	public static String getUserInformationCachePicture(SocialNetwork socialNetwork, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(Constants.PREF_SOCIAL_NETWORK_CACHE_PICTURE + socialNetwork, "");
	}
	
	/**
	 * Sets the user picture of user information cache.
	 * @param socialNetwork
	 * @param value
	 * @param context
	 */
	public static void setUserInformationCachePicture(SocialNetwork socialNetwork, String value, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Passing null removes the key, as for the username.
		editor.putString(Constants.PREF_SOCIAL_NETWORK_CACHE_PICTURE + socialNetwork, value);
		editor.commit();
	}
}
