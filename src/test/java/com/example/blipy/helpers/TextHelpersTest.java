/*
 * Tests the two expandable-text helpers on a long text laid out 400 px wide in a bare activity.
 * ExpandableTextView starts collapsed, and after expand() it must show every line at full height.
 * MyTextView.makeTextViewResizable cuts the text to three lines with a "View More" link. Clicking
 * that link shows the whole text with "View Less", and clicking again restores three lines.
 */
package com.example.blipy.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.blipy.BlipyTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics, so that text wraps into real lines. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextHelpersTest extends BlipyTestBase {

    /**
     * Thirty copies of the sentence, with the trailing space trimmed, wrap to many more than three
     * lines at 400 px.
     */
    private static final String LONG = "Blipy keeps you up to date. ".repeat(30).trim();

    /**
     * A fresh activity is built for each test instance, so content views from one test do not
     * carry into the next.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Puts the long text on screen, 400 px wide; laid out on the next advance. */
    private <T extends TextView> T shown(T view) {
        LinearLayout root = new LinearLayout(activity);
        root.addView(view, new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        view.setText(LONG);
        return view;
    }

    @Test
    public void expandableTextViewExpandsToAllLines() {
        ExpandableTextView text = shown(new ExpandableTextView(activity));
        advance(100);
        // The collapsed height is taken after the first layout pass, to compare with later.
        int collapsed = text.getHeight();
        assertTrue(text.isCollapsed());

        text.expand();
        // A full second of clock gives any height change time to finish before measuring.
        advance(1000);

        assertEquals(Integer.MAX_VALUE, text.getMaxLines());
        assertTrue(text.getLineCount() > 3);
        // The view height equals the whole text layout plus its top and bottom padding, so no line
        // is cut off.
        assertEquals(text.getLayout().getHeight() + text.getCompoundPaddingTop()
                + text.getCompoundPaddingBottom(), text.getHeight());
        assertTrue(text.getHeight() > collapsed);
    }

    @Test
    public void viewMoreAndViewLessToggle() {
        TextView text = shown(new TextView(activity));
        MyTextView.makeTextViewResizable(text, 3, "View More", true);
        advance(100);
        assertEquals(3, text.getLineCount());
        // The link text follows a space after the cut text.
        assertTrue(text.getText().toString().endsWith(" View More"));

        clickLink(text);
        // Expanded, the view shows the full text followed by " View Less".
        assertEquals(LONG + " View Less", text.getText().toString());

        clickLink(text);
        assertEquals(3, text.getLineCount());
        assertTrue(text.getText().toString().endsWith(" View More"));
    }

    private static void clickLink(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        // Exactly one clickable span must exist; calling onClick directly stands for a tap, and
        // advance(100) lets the text update.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        advance(100);
    }
}
