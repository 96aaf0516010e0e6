/*
 * Names the JSON keys the app looks up while parsing, from envelope keys such as data and meta
 * down to the fields of individual items, users and images. Keeping the strings in one place means
 * every parser uses the same spelling.
 */
package com.gardeza.hasher.constants;

public class JSONTags {

    /**
     * Envelope-level keys, kept apart from the item-level keys that follow.
     */
    public static final String DATA_TAG = "data";
    public static final String META_TAG = "meta";
    public static final String CODE_TAG = "code";
    public static final String COUNT_TAG = "count";

    public static final String ID_TAG = "id";
    public static final String ORDER_TAG = "order";
    public static final String VERSION_TAG = "version";
    public static final String NAME_TAG = "name";
    public static final String IMAGE_TAG = "image";
    public static final String TEXT_TAG = "text";
    public static final String TAG_TAG = "tag";
    public static final String FILTERS_TAG = "filters";
    public static final String CATEGORIES_TAG = "categories";
    public static final String LIKES_TAG = "likes";
    /**
     * The value "user_has_liked" differs from the constant's name, so search by this value when
     * matching it against raw JSON.
     */
    public static final String USER_LIKED_TAG = "user_has_liked";
    public static final String LINK_TAG = "link";
    public static final String CAPTION_TAG = "caption";
    public static final String CREATE_TIME_TAG = "created_time";
    public static final String USER_TAG = "user";
    public static final String IMAGES_TAG = "images";
    public static final String URL_TAG = "url";
    public static final String FULL_NAME_TAG = "full_name";
    public static final String PROFILE_PICTURE_TAG = "profile_picture";
    public static final String USER_NAME_TAG = "username";
    public static final String THUMB_TAG = "thumbnail";
    public static final String STANDARD_TAG = "standard_resolution";

}
