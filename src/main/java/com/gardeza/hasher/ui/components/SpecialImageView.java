/*
 * An ImageView that, once both expected dimensions are positive, measures itself to keep that
 * aspect ratio at the width its parent offers; otherwise it measures normally.
 */
package com.gardeza.hasher.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SpecialImageView extends ImageView {
		private int mExpectedWidth,
				mExpectedHeight;
		
		public SpecialImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		public SpecialImageView(Context context) {
			super(context);
		}
		
		public void setExpectedWidth(int w) {
			mExpectedWidth = w;
		}
		public void setExpectedHeight(int h) {
			mExpectedHeight = h;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (mExpectedHeight > 0 && mExpectedWidth > 0) {
				// scale the expected size to the available width
				double inRect = 1.0d * View.MeasureSpec.getSize(widthMeasureSpec) / mExpectedWidth;
				
				setMeasuredDimension((int) (mExpectedWidth * inRect) + 10, (int) (mExpectedHeight * inRect));
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
