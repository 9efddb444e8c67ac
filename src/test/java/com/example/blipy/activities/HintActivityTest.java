/*
 * Drives the two-page hint pager through its Next button. It checks the progress ring's fill by
 * rendering the ring to a bitmap after each step. Only the press on the last page may store
 * first_launch and open the login screen on a fresh task.
 */
package com.example.blipy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes draw paint real pixels, which filled then reads back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HintActivityTest extends BlipyTestBase {

    /** Whether the ring is filled on its left side (x < centre) or its right side, at mid height. */
    private static boolean filled(View ring, boolean left) {
        // Draws the ring as it is laid out now, so the bitmap shows whatever fill the current page
        // has set.
        Bitmap b = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(b));
        int mid = ring.getWidth() / 2;
        // Scans one pixel row at half height over one half; for a width of 100, the left half
        // covers x 0 to 49 and the right half covers x 50 to 99.
        for (int x = left ? 0 : mid; x < (left ? mid : ring.getWidth()); x++) {
            int c = b.getPixel(x, ring.getHeight() / 2);
            // A pixel counts as filled when green beats red by more than 60, which no grey or
            // white pixel can do, because their channels are equal.
            if (Color.green(c) > Color.red(c) + 60) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void nextFillsTheRingThenSavesFirstLaunchAndOpensLogin() {
        HintActivity hint = launch(HintActivity.class, new Intent());
        ViewPager pager = hint.findViewById(R.id.view_pager);
        View ring = hint.findViewById(R.id.progress_bar);
        View next = hint.findViewById(R.id.next);
        // Half a second lets the first fill animation finish: on page one only the right half is
        // green.
        advance(500);
        assertTrue(filled(ring, false));
        assertFalse(filled(ring, true));

        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(filled(ring, true));
        // Before the last page nothing has started, and first_launch is still unset, so the false
        // default is read.
        assertNull(startedBy(hint));
        assertFalse(prefs(R.string.pref2).getBoolean("first_launch", false));

        next.performClick();
        Intent login = startedBy(hint);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The mask keeps only the two task flags, so any other flags on the intent do not affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(prefs(R.string.pref2).getBoolean("first_launch", false));
    }
}
