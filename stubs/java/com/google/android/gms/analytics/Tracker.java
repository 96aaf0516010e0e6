/*
 * Stand-in for Google Play services analytics' Tracker: a sent hit is written to the Android log
 * under the tag "Analytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    public static final String LOG_TAG = "Analytics";

    public void send(Map<String, String> hit) {
        Log.i(LOG_TAG, new TreeMap<String, String>(hit).toString());
    }
}
