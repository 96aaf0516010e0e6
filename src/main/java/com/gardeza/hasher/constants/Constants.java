/*
 * Holds app-wide constants: activity request codes, the shared preference file name and key
 * prefixes, intent extra keys, billing identifiers, and resource ids for the side menu.
 */
package com.gardeza.hasher.constants;

import com.gardeza.hasher.R;

import java.util.Arrays;
import java.util.List;

public class Constants {

    /**
     * These request codes are distinct from each other and from START_FOR_OAUTH and
     * PLAY_UNLOCK_CODE below, so a result handler can tell which launch returned.
     */
    public static final int REQUEST_CODE_CREATE_FILTER = 2;
    public static final int REQUEST_CODE_FEED = 3;
    public static final int REQUEST_CODE_PHOTO = 4;
    public static final int REQUEST_CODE_PREMIUM = 5;
    public static final int REQUEST_CODE_SETTINGS = 6;

    public static final String PREFS_NAME = "hashtagger_prefs";
    /**
     * These keys end in an underscore, which suits them to be extended with a suffix for each
     * network.
     */
    public static final String PREF_SOCIAL_NETWORK_ENABLED = "pref_social_network_";
    public static final String PREF_SOCIAL_NETWORK_CACHE_PICTURE = "pref_social_network_cache_picture_";
    public static final String PREF_SOCIAL_NETWORK_CACHE_USERNAME = "pref_social_network_cache_username_";
    public static final String PREF_SOCIAL_NETWORK_CACHE_TIMESTAMP = "pref_social_network_cache_timestamp_";

    public static final String EXTRA_PREMIUM = "extra_premium";
    public static final String EXTRA_TOKEN = "extra_token";
    public static final String EXTRA_SOCIAL_NETWORK = "extra_social_network";
    public static final String EXTRA_UPDATE_PROFILES = "extra_update_profiles";
    public static final String EXTRA_UPDATE_CONTENTS = "extra_update_contents";
    public static final String EXTRA_FILTER = "extra_filter";
    public static final String EXTRA_SOURCE = "extra_source";

    public static final int START_FOR_OAUTH = 1;
    public static final int PLAY_UNLOCK_CODE = 10001;

    public static final String PREF_PREMIUM = "pref_premium";
    public static final String PREMIUM_SKU = "premium";
    public static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static final int INVALID_ID = -1;

    public static final String TOKEN_SEPARATOR = ";";

    /**
     * Side menu labels in display order; SIDE_MENU_ICONS has the same five entries, so each index
     * pairs a label with an icon value.
     */
    public static final List<Integer> SIDE_MENU_TEXTS =
            Arrays.asList(R.string.opt_create_filter,
                    R.string.rate_us,
                    R.string.donate,
                    R.string.settings_activity_title,
                    R.string.share_us
            );

    /**
     * Five zeros, one for each label above; 0 is not a valid Android resource id, so no entry
     * names a drawable.
     */
    public static final List<Integer> SIDE_MENU_ICONS =
            Arrays.asList(0,0,0,0,0);

}
