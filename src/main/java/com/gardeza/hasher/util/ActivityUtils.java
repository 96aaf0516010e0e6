package com.gardeza.hasher.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Utility class for Activity estuff,
 */
public class ActivityUtils {

    /** Start activity or shows toast warning if intent is not supported */
    public static void startActivityOrWarn(Activity launcher, Intent intentToLaunch, int toastMessage) {
        // The try block makes a device with no handler for the intent show the toast instead of
        // crashing.
        try {
            launcher.startActivity(intentToLaunch);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(launcher, toastMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
