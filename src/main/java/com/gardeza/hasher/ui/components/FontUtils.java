package com.gardeza.hasher.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Typeface helpers for the custom text views.
 */
public class FontUtils {

	/**
	 * Sets the typeface whose asset path the attribute at index names. Without that attribute the
	 * view keeps its typeface.
	 */
	public static void setCustomFont(TextView view, Context context, AttributeSet attrs, int[] styleable, int index) {
		TypedArray array = context.obtainStyledAttributes(attrs, styleable);
		String font = array.getString(index);
		array.recycle();
		if (font != null) {
			view.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
		}
	}
}
