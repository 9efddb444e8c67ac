/*
 * Tests the feed tab of HomeActivity and provides public static helpers that the notification and
 * details tests import. The tests cover the favourite star on a card, the favourites filter and
 * its empty state, and the new-posts banner and pull-to-refresh reloading page one. They also
 * cover see more on long cards, and scrolling back to the top on tab reselect and back. openFeed
 * fills the home, feed and list fields and waits for the 20-post first page before any test uses
 * them.
 */
package com.example.blipy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.example.blipy.helpers.ExpandableTextView;
import com.example.blipy.helpers.LanguageCashe;
import com.google.android.material.tabs.TabLayout;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

public class PostFragmentTest extends BlipyTestBase {
    private static final String PHONE = "+821055550000";

    private HomeActivity home;
    private View feed;
    private RecyclerView list;

    private void openFeed() {
        loggedIn(PHONE, "secret123");
        home = launch(HomeActivity.class, new Intent());
        feed = page(home, PostFragment.class);
        list = feed.findViewById(R.id.feed_recycler);
        noScrollbars(list);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
    }

    /**
     * Searches only the activity's own fragment manager, returning the first matching fragment's
     * view, or null if none is added yet.
     */
    public static View page(HomeActivity home, Class<? extends Fragment> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        return null;
    }

    /** Robolectric's paused clock never ends a scrollbar fade, so drawing one would loop. */
    public static void noScrollbars(RecyclerView list) {
        list.setVerticalScrollBarEnabled(false);
    }

    /**
     * A row exists only once it is bound and laid out, so it waits for a view holder at that
     * adapter position before returning its view.
     */
    public static View row(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.feed_title)).getText().toString();
    }

    private static int firstVisible(RecyclerView list) {
        // Assumes the list uses a LinearLayoutManager; the cast fails otherwise.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** A finger dragging the list's SwipeRefreshLayout down, as the user pulls to refresh. */
    public static void pullToRefresh(View swipe) {
        // The listener is called from View.onAnimationEnd, which only real view animations reach.
        ShadowView.setUseRealViewAnimations(true);
        try {
            // Event times start here and move 20 ms per event through the t += 20 in each obtain
            // call.
            long t = SystemClock.uptimeMillis();
            // Each pair is an action and a y coordinate at x 100: down at 10, moves to 200 and
            // 400, up at 400, a 390-pixel drag.
            int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200},
                    {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
            for (int[] m : moves) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, m[0], 100, m[1], 0));
            // Runs the release animation to its end so the refresh listener is reached.
            advance(1000);
        } finally {
            // Reset in finally so later code keeps Robolectric's default of not running real view
            // animations, even if a touch event throws.
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    private static View visible(View a, View b) {
        // Returns whichever of the two star views is showing, so a test can tap the filter without
        // knowing its state; b is returned whenever a is not VISIBLE.
        return a.getVisibility() == View.VISIBLE ? a : b;
    }

    @Test
    public void firstPageShowsNewestPostsAndCardStarSavesTheFavourite() {
        openFeed();
        assertEquals("Cold wave: protect your water pipes", title(list, 0));
        View card = row(list, 0);
        // Tapping fill adds post 25 on the server; advance then lets the card's star swap to
        // unfill before visibility is checked.
        card.findViewById(R.id.fill).performClick();
        waitFor(() -> backend.user(PHONE).favorites.contains(25));
        advance(1000);
        assertEquals(View.VISIBLE, card.findViewById(R.id.unfill).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.fill).getVisibility());

        card.findViewById(R.id.unfill).performClick();
        waitFor(() -> backend.user(PHONE).favorites.isEmpty());
    }

    @Test
    public void favouritesFilterShowsOnlyFavouritesOrTheEmptyState() {
        openFeed();
        View fill = feed.findViewById(R.id.show_fav).findViewById(R.id.fill);
        View unfill = feed.findViewById(R.id.show_fav).findViewById(R.id.unfill);
        View empty = feed.findViewById(R.id.empty_content);

        // The user has no favourites, so turning the filter on shows the empty state with zero
        // rows.
        visible(fill, unfill).performClick();
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());

        // With post 3 now a favourite, the next tap turns the filter off (20 posts) and the one
        // after turns it back on, showing only that post.
        backend.user(PHONE).favorites.add(3);
        visible(fill, unfill).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(View.GONE, empty.getVisibility());

        visible(fill, unfill).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Spring flower festival at Seoul Forest", title(list, 0));
    }

    @Test
    public void newPostsBannerAndPullToRefreshReloadTheFirstPage() {
        openFeed();
        home.getLanguageStrings();
        waitFor(() -> !LanguageCashe.getTextMapKo().isEmpty());
        View banner = feed.findViewById(R.id.new_post_content);
        backend.addPost("Road works tonight", "<p>Expect delays.</p>", "Notice");
        // Moves the clock 20 s ahead so the feed can notice the new post and show the banner.
        advance(20000);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);

        banner.performClick();
        waitFor(() -> title(list, 0).equals("Road works tonight"));
        assertEquals(View.GONE, banner.getVisibility());
        // Reloading puts the new post first but keeps the page at 20 rows.
        assertEquals(20, list.getAdapter().getItemCount());

        backend.addPost("Bridge reopened", "<p>Traffic flows again.</p>", "Notice");
        pullToRefresh(feed.findViewById(R.id.swipe));
        waitFor(() -> title(list, 0).equals("Bridge reopened"));
        assertEquals(20, list.getAdapter().getItemCount());

        // A refresh the server fails keeps the posts and says so in the red toast.
        backend.down = true;
        pullToRefresh(feed.findViewById(R.id.swipe));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("문제가 발생했습니다", text.getText().toString());
        // The failed refresh leaves the 20 posts already shown.
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void seeMoreShowsOnlyOnLongCardsAndExpandsThem() {
        // The added post is the newest, so it is row 0 and too short for see more; row 1 is a
        // longer seeded post.
        backend.addPost("Short note", "Short.", "Notice");
        openFeed();
        advance(100);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.see_more_content).getVisibility());

        list.scrollToPosition(1);
        advance(100);
        View card = row(list, 1);
        ExpandableTextView text = card.findViewById(R.id.main_txt);
        View more = card.findViewById(R.id.see_more_content);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertTrue(text.isCollapsed());
        more.performClick();
        advance(1000);
        assertFalse(text.isCollapsed());
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void tabReselectAndBackScrollAScrolledFeedUpThenBackLeaves() {
        openFeed();
        list.scrollToPosition(10);
        // Scrolling to row 10 loads the next page, bringing the list to 25 posts.
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).select();
        advance(500);
        assertEquals(0, firstVisible(list));

        list.scrollToPosition(10);
        advance(100);
        // The first back on a scrolled feed scrolls it to the top and keeps the activity; the
        // second, already at the top, finishes it.
        home.onBackPressed();
        advance(500);
        assertFalse(home.isFinishing());
        assertEquals(0, firstVisible(list));

        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
