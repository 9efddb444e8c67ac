/*
 * Tests the notifications tab (tab 1 of HomeActivity), reusing PostFragmentTest's static helpers
 * for the page, rows, scrollbars and pull-to-refresh. They check the seeded list's order and that
 * See post appears only on a notification linked to a post. They also cover paging on scroll with
 * a refresh that drops back to one page, and the empty state after a failed load until a refresh
 * succeeds. openNotifications fills the two fields that content and the tests read, so each test
 * calls it first.
 */
package com.example.blipy.fragments;

import static com.example.blipy.fragments.PostFragmentTest.noScrollbars;
import static com.example.blipy.fragments.PostFragmentTest.page;
import static com.example.blipy.fragments.PostFragmentTest.pullToRefresh;
import static com.example.blipy.fragments.PostFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.blipy.BlipyTestBase;
import com.example.blipy.R;
import com.example.blipy.activities.HomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

public class NotificationFragmentTest extends BlipyTestBase {
    private View notifications;
    private RecyclerView list;

    private void openNotifications() {
        loggedIn("+821055550003", "secret123");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        notifications = page(home, NotificationFragment.class);
        list = notifications.findViewById(R.id.notification_recycler);
        // Must run before the list draws; see noScrollbars.
        noScrollbars(list);
    }

    private String content(int position) {
        return ((TextView) row(list, position).findViewById(R.id.main_txt)).getText().toString();
    }

    @Test
    public void listShowsNewestFirstWithSeePostOnlyWhenAPostIsLinked() {
        openNotifications();
        // With nothing added the backend has six notifications; row 0 links a post and row 1 does
        // not, which decides btn_more's visibility.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertTrue(content(0).startsWith("Temperatures drop"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btn_more).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.btn_more).getVisibility());
    }

    @Test
    public void scrollingLoadsTheNextPageAndPullToRefreshKeepsOnlyTheFirst() {
        // 20 added plus 6 seeded gives 26; the first page holds 20, so scrolling to row 19, the
        // last loaded, brings in the remaining 6.
        for (int i = 1; i <= 20; i++) backend.addNotification("Alert " + i, "Alert number " + i, "Urgent", 0);
        openNotifications();
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 26);

        backend.addNotification("Alert 21", "Alert number 21", "Urgent", 0);
        list.scrollToPosition(0);
        // SwipeRefreshLayout only starts a refresh when its list cannot scroll further up, so the
        // list is scrolled to the top and given time before the pull.
        advance(100);
        pullToRefresh(notifications.findViewById(R.id.swipe));
        // The refresh keeps only the first page: 27 notifications exist now, but the count returns
        // to 20 with Alert 21 on top.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("Alert number 21", content(0));
    }

    @Test
    public void failedLoadShowsTheEmptyStateUntilARefreshBringsItems() {
        // With the backend down the first load fails, leaving zero items and empty_content
        // visible.
        backend.down = true;
        openNotifications();
        View empty = notifications.findViewById(R.id.empty_content);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());

        backend.down = false;
        pullToRefresh(notifications.findViewById(R.id.swipe));
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, empty.getVisibility());
    }
}
