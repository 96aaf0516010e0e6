/*
 * Builds Intents for outgoing actions: the in-app OAuth screen, Wi-Fi settings, a browser link,
 * the store page, a plain-text share and an image picker. Each method only creates and returns the
 * intent; callers start it and handle a missing handler. The OAuth intent encodes the network as
 * its enum ordinal, which the side menu maps back with SocialNetwork.values() from the returned
 * result.
 */
package com.gardeza.hasher.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.ui.auth.OAuthActivity;

/**
 * Intent class for allowing the clean creation of
 * complex intents.
 */
public class IntentCreator {

    public static Intent createOAuthIntent(Context context, SocialNetwork socialNetwork) {
        Intent intent = new Intent(context, OAuthActivity.class);
        intent.putExtra(Constants.EXTRA_SOCIAL_NETWORK, socialNetwork.ordinal());
        return intent;
    }

    public static Intent createWifiIntent(Context context) {
        Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return myIntent;
    }

    public static Intent createBrowserIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    public static Intent createGooglePlayIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The store link comes from a string resource, so it can change without code edits.
        intent.setData(Uri.parse(context.getString(R.string.conf_google_play_link)));
        return intent;
    }

    /** Intent to share the app with another person */
    public static Intent createAppShare(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_us_text));
        // The MIME type decides which apps can receive the shared text.
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    public static Intent createPickImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        return photoPickerIntent;
    }
}
