// Stands in for com.santalu.aspectratioimageview.AspectRatioImageView (the
// "aspect-ratio-imageview" library), which no reachable registry serves. This is a small
// replacement written for this app, not the library: an AppCompatImageView whose measured
// height is kept at a fixed 9/16 of its measured width. No custom XML attributes.
package com.santalu.aspectratioimageview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AspectRatioImageView extends AppCompatImageView {

    private static final float RATIO = 9f / 16f;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = Math.round(width * RATIO);
        setMeasuredDimension(width, height);
    }
}
