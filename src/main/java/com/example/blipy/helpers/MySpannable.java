package com.example.blipy.helpers;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable link drawn in the app's green, underlined only when asked for.
 */
public abstract class MySpannable extends ClickableSpan {
    private final boolean isUnderline;

    public MySpannable(boolean isUnderline) {
        this.isUnderline = isUnderline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Set on every draw, so a false flag also clears any underline the paint already had.
        ds.setUnderlineText(isUnderline);
        ds.setColor(Color.parseColor("#40BCA1"));
    }
}
