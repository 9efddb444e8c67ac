/*
 * Provides a TextView subclass that only forwards its constructors, plus a static helper that cuts
 * any TextView's text after a line limit and appends a tappable label that toggles between the cut
 * and the full text. makeTextViewResizable waits for layout and rewrites the text.
 * addClickablePartTextViewResizable then attaches a click span whose handler restores the original
 * text and calls makeTextViewResizable again in the opposite mode.
 */
package com.example.blipy.helpers;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView  extends AppCompatTextView {
    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Cuts the text after the given number of lines and appends a clickable expand/collapse label
    public static void makeTextViewResizable(final TextView tv, final int maxLine,
                                             final String expandText, final boolean viewMore) {
        // The first call stores the untouched text in the view's tag and later calls keep it, so
        // every toggle restores the original text and never an already truncated one.
        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        // Line positions exist only after layout, so the rewrite waits for the next global layout
        // pass.
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = tv.getViewTreeObserver();
                // Removing the listener first makes it run once per call; otherwise each setText
                // below would trigger another layout and another rewrite.
                obs.removeGlobalOnLayoutListener(this);
                String text;
                int lineEndIndex;
                if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                } else {
                    lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                }
                tv.setText(text);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                // The text goes through Html.fromHtml so markup in the original renders, then the
                // label span is added; LinkMovementMethod is what lets the span receive taps.
                tv.setText(
                        addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, lineEndIndex,
                                expandText, viewMore), TextView.BufferType.SPANNABLE);
            }
        });

    }

    private static SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned, final TextView tv,
                                                                            final int lineEndIndex, final String spanableText, final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        // Only the first occurrence of the label gets the span, so if the label's wording also
        // appears earlier in the body, the span lands there.
        if (str.contains(spanableText)) {
            ssb.setSpan(new MySpannable(false) {
                @Override
                public void onClick(View widget) {
                    tv.setLayoutParams(tv.getLayoutParams());
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    // A "View More" tap re-runs with maxLine -1 and "View Less", showing all the
                    // text; a "View Less" tap re-runs with 3 lines and "View More".
                    if (viewMore) {
                        makeTextViewResizable(tv, -1, "View Less", false);
                    } else {
                        makeTextViewResizable(tv, 3, "View More", true);
                    }
                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        return ssb;

    }
}
