/*
 * A TextView that applies a custom font through FontUtils and can optionally shrink its text. When
 * shrink is on, each draw checks the first line, and if it is ellipsized the text size drops by
 * 4px. Changing the size lays the text out again and redraws it, so the check repeats until the
 * first line fits.
 */
package com.gardeza.hasher.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.gardeza.hasher.R;

public class FontTextView extends TextView {
    boolean shrink;

    public FontTextView(Context context) {
        this(context, null, 0);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes come from the custom styleable, and shrink defaults to false. The TypedArray
        // is recycled right after reading, because the font setup reads attrs again on its own.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.com_gardeza_lib_hashtagaggregator_ui_components_FontTextView);
        shrink = arr.getBoolean(R.styleable.com_gardeza_lib_hashtagaggregator_ui_components_FontTextView_shrink, false);
        arr.recycle();

        FontUtils.setCustomFont(this, context, attrs, R.styleable.com_gardeza_lib_hashtagaggregator_ui_components_FontTextView,
                R.styleable.com_gardeza_lib_hashtagaggregator_ui_components_FontTextView_customFont);
    }

    public void setTextShrink(boolean shrink) {
        this.shrink = shrink;
    }
    public boolean getTextShrink() {
        return shrink;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (shrink)
            _shrinkToFit();
    }

    /**
     * Reduces the text size by 4px while the first line is ellipsized
     */
    protected void _shrinkToFit() {
        Layout l = getLayout();
        if (l != null) {
            int lines = l.getEllipsisCount(0);
            if(lines > 0) {
                float textSize = getTextSize();
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 4);
            }
        }
    }
}
