/*
 * Static helpers: null-safe list emptiness, boxed-to-primitive array conversion, a network dialog,
 * random picks, hashtag normalization and checks, keyboard hiding and a stable color choice per
 * hashtag. A single shared Random serves both random pickers.
 */
package com.gardeza.hasher.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.hasher.R;

import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class Utils {

    private static final Random RANDOM = new Random();
    /**
     * Five drawables; pickColorForHashtag indexes into them by hash modulo this length.
     */
    private static final int[] RANDOM_COLORS = new int[] { R.drawable.random_color_with_image_1,
            R.drawable.random_color_with_image_2, R.drawable.random_color_with_image_3,
            R.drawable.random_color_with_image_4, R.drawable.random_color_with_image_5 };

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static long[] toPrimitives(Long... objects) {
        long[] primitives = new long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            // Unboxing throws NullPointerException if any element is null.
            primitives[i] = objects[i];
        }
        return primitives;
    }

    public static Dialog createNetworkDisabledDialog(MaterialDialog.ButtonCallback callback, Context context) {
        // cancelable is set twice and the later value, false, is the one the builder keeps.
        return new MaterialDialog.Builder(context).content(R.string.dialog_wifi_text).cancelable(true)
                .positiveText(R.string.dialog_settings).negativeText(R.string.ok).callback(callback).cancelable(false)
                .build();
    }

    public static int pickRandom(int[] options) {
        // An empty array makes nextInt(0) throw IllegalArgumentException.
        return options[RANDOM.nextInt(options.length)];
    }

    /** Normalizes string to hashtag: '#xxx'. For a null or empty string, null is returned */
    public static String normalizeHashtag(String hashtag) {
        String result = null;
        if (!TextUtils.isEmpty(hashtag)) {
            // Strip all leading '#'
            while(hashtag.startsWith("#")) {
                // Example: "##tag" loses both leading marks and becomes "#tag"; "#" alone becomes
                // "" and then "#".
                hashtag = hashtag.substring(1);
            }
            result = '#' + hashtag;
        }
        return result;
    }

    /** Strips all '#' from word */
    public static String stripHashtag(String word) {
        // Removes every '#', including ones inside the word, not only a leading one.
        return word.replace("#", "");
    }

    public static boolean isHashtagValid(String word) {
        // We do not support hashtags with whitespaces
        return !StringUtils.containsWhitespace(word);
    }

    /** pick random element from list */
    public static <T> T randomPick(List<T> list) {
        // An empty list makes nextInt(0) throw IllegalArgumentException.
        return list.get(RANDOM.nextInt(list.size()));
    }

    /** Hides keyboard for current app */
    public static void hideKeyboard(View view, Context context) {
        // A null view is ignored, so callers may pass the current focus directly.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Picks a color drawable based on the hashtag's hash code */
    public static int pickColorForHashtag(String hashtag) {
        // The hash may be negative and % keeps its sign, so abs is taken after it: a hash of -7
        // gives -2, then 2, always within 0 to 4.
        return RANDOM_COLORS[Math.abs(hashtag.hashCode()
                % RANDOM_COLORS.length)];
    }
}
